/*
 * Collects, checks and links the values of a work form's fields. readViewValue copies what each
 * field's view shows into the field's remote value, turning spinner labels and multi-select button
 * text into stored ids through the lookup DAOs. collectFieldValues runs that read over every field
 * and every section instance, then rebuilds fieldValues, a map from selector keys to numbers.
 * validateAllFields checks each field and hands every result to showValidationResult. The
 * remaining methods choose between finishing and the discard dialog, open workflow details, and
 * bind click targets for link-type fields.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ParseException;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.ButtonStyle;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.SectionViewField;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One instance of this activity receives focus, click, time-set and date-set events, plus the
 * other callbacks named in its implements clause; the annotation turns off two lint checks for the
 * whole class.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2 {

    // validateAllFields reduces this to one afterSave flag. Only AfterSaveButtonClick gives true;
    // BeforeSaveButtonClick and a null saveTiming both give false.
    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    private SettingsStore preferences;
    private AutoFillMappingStore formStore;
    private WorkActionAssignmentDao assignmentDao;
    SaveTiming saveTiming;
    private EntityFieldSpecDao entityRuleChecker;
    private EntityDao dateTimeFormatter;
    private FormRepository draftRepository;
    private FieldValueSpecDao dependencyHelper;
    FormField2 activeField;
    Context context;
    // Row id of the form being shown. refreshVisibility and openWorkflowDetails look up the form,
    // its spec and its workflow status by this id.
    private long localFormId;
    private FormSpecDao fieldDao;
    private SectionFieldValueStore customerLookup;
    private CustomerTypeDao codeLabelResolver;
    private long actionSpecId;
    private int jobStateId;
    // Top-level fields in the form. A SectionViewField entry holds its own lists of inner fields,
    // one per instance number, and the collect and validate passes walk those lists as well.
    private ArrayList<FormField2> fields;
    private boolean hasFieldMappingCriteriaEnabled;
    WorkFlowStatusDao fieldDataCache;
    private boolean cameFromJobStages;
    String actionableFilter;
    private boolean changesPending = false;
    // Numbers for the current pass, keyed by selector. A section field adds "[instance]" to its
    // key, and a linked entity's extra specs use "selector_identifier". Each value comes from
    // parseDoubleOrNull.
    private HashMap<String, Double> fieldValues = new HashMap<>();
    private Integer primaryIndex = 1;
    private Integer defaultGroupId = 2;

    // Copies the value of field's view into field.setRemoteValue. The method works on the view's
    // class and the field type. With restore set, the value already stored is first pushed back
    // into the view, so the read that follows returns it. Without restore, the view's current
    // content wins.
    final void readViewValue(FormField2 field, boolean restore) {
        View view = field.getView();
        if (view instanceof EditText) {
            try {
                EditText editText = (EditText) view;
                if (restore && field.getRemoteValue() != null) {
                    editText.setText(field.getRemoteValue());
                }
                field.setRemoteValue(AppUtils.getEditTextValue(editText));
                // Values of type 16 are rewritten with pattern "##.00" in Locale.US: 3.456 becomes
                // "3.46", 1234.5 becomes "1234.50" and 0.5 becomes ".50". The pattern has no
                // grouping, and a decimal point is always written.
                if (field.getType() == 16
                        && !TextUtils.isEmpty(field.getRemoteValue())) {
                    field.setRemoteValue(field.getRemoteValue());
                    // Text that does not parse as a double throws NumberFormatException here. The
                    // catch below then keeps the unrounded text that was already stored.
                    Double roundOffValue = Double.parseDouble(field.getRemoteValue());
                    DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat
                            .getInstance(Locale.US);
                    if (roundOffValue != null) {
                        decimalFormat.applyPattern("##.00");
                        field.setRemoteValue(decimalFormat.format(roundOffValue));
                    } else {
                        field.setRemoteValue(null);
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // Restore puts back only the stored values "Yes" and "No". Any other stored value is
            // set to null. Any exception from the lookup, such as an adapter that is not an
            // ArrayAdapter, is swallowed and the selection is left as it was.
            if (restore && field.getRemoteValue() != null) {
                try {
                    if ("Yes".equals(field.getRemoteValue()) || (("No").equals(field.getRemoteValue()))) {
                        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter())
                                .getPosition(field.getRemoteValue()));
                    } else {
                        field.setRemoteValue(null);
                    }
                } catch (Exception e) {

                }

            }
            String itemValue = String.valueOf(spinner.getSelectedItem());
            // For type 4 the selected label becomes "true" or "false". Any other selection,
            // including a placeholder, stores null.
            if (field.getType() == 4) {
                if ("Yes".equals(itemValue)) {
                    field.setRemoteValue("true");
                } else if ("No".equals(itemValue)) {
                    field.setRemoteValue("false");
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType() == 5) {
                // For type 5 the selected label is turned into its value id. Section fields use
                // customerLookup and other fields use dependencyHelper. A label with no match
                // stores null, not the label.
                Long valueId;
                if (field instanceof SectionViewField) {
                    valueId = customerLookup.findIdByFieldSpecAndValue(field.getFieldSpecId(), itemValue);
                } else {
                    valueId = dependencyHelper.findValueId(field.getFieldSpecId(), itemValue);
                }
                if (valueId != null) {
                    field.setRemoteValue(valueId + "");
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType() == 24) {
                // Type 24 resolves the label to an id with codeLabelResolver. An unknown name
                // stores null.
                Integer codeLabelId = codeLabelResolver.getIdByName(itemValue);
                if (codeLabelId != null) {
                    field.setRemoteValue(codeLabelId + "");
                } else {
                    field.setRemoteValue(null);
                }
            } else if (field.getType() == 20) {
                String selectedCountry = itemValue;
                // The placeholder is matched without regard to case, so only a real country name
                // is stored.
                if (!selectedCountry.equalsIgnoreCase("Pick a country")) {
                    field.setRemoteValue(selectedCountry);
                } else {
                    field.setRemoteValue(null);
                }
            }

        } else if (field.getType() == 6) {
            // For type 6 the button text holds display labels separated by commas, while the
            // remote value holds the matching ids separated by commas. The code converts in one
            // direction when restoring and in the other when reading.
            if (view instanceof Button) {
                if (restore) {
                    // Restore example: a stored "12, 15" loses its spaces to become "12,15". Each
                    // id is then looked up, and the joined labels, such as "Red,Blue", become the
                    // button text.
                    String stringIds = field.getRemoteValue();
                    if (!TextUtils.isEmpty(stringIds)) {
                        stringIds = stringIds.replace(" ", "");
                    }
                    if (!TextUtils.isEmpty(stringIds)) {
                        String[] itemIds = stringIds.split(",");
                        for (int i = 0; i < itemIds.length; i++) {
                            itemIds[i] = itemIds[i].trim();
                            if (field instanceof SectionViewField) {
                                // Every stored entry must be a decimal long. This branch has no
                                // catch, so other text throws NumberFormatException out of the
                                // method.
                                itemIds[i] = customerLookup.getValue(Long.parseLong(itemIds[i]));
                            } else {
                                itemIds[i] = dependencyHelper.getValueById(Long
                                        .parseLong(itemIds[i]));
                            }
                        }
                        stringIds = TextUtils.join(",", itemIds);
                    } else {
                        stringIds = "";
                    }
                    // The button text is replaced only when the stored value is non-empty.
                    // Restoring an empty value keeps whatever the button already shows, and the
                    // read below then uses that text.
                    if (!TextUtils.isEmpty(field.getRemoteValue())) {
                        ((Button) view).setText(stringIds);
                    }
                }
                // Read-back example: with text "Red, Blue", each part is trimmed and looked up,
                // giving "12,15". Labels with no id are skipped, not kept.
                String valueString = ((Button) view).getText().toString();
                String valueIDsCSL = null;
                if (!TextUtils.isEmpty(valueString)) {
                    String[] values = valueString.split(",");
                    if (values != null) {
                        ArrayList<String> stringIds = new ArrayList<>();
                        for (int i = 0; i < values.length; i++) {
                            values[i] = values[i].trim();
                            if (field instanceof SectionViewField) {
                                Long valueId = customerLookup.findIdByFieldSpecAndValue(field.getFieldSpecId(), values[i]);
                                if (valueId != null) {
                                    stringIds.add(valueId + "");
                                }
                            } else {
                                Long valueId = dependencyHelper.findValueId(field.getFieldSpecId(), values[i]);
                                if (valueId != null) {
                                    stringIds.add(valueId + "");
                                }
                            }
                        }
                        // If no label resolves, join of the empty list gives "" and not null. Only
                        // empty button text leaves valueIDsCSL null.
                        valueIDsCSL = TextUtils.join(",", stringIds);
                    }
                }
                if (valueIDsCSL != null) {
                    field.setRemoteValue(valueIDsCSL);
                } else {
                    field.setRemoteValue(null);
                }
            }
        } else if (field.getType() == 18 && field.getView() != null) {
            try {
                // For type 18 the field's view is a container, and the value lives in its inner
                // pick_location_edittext. Any exception in this branch, including from a missing
                // child, is swallowed and the remote value stays as it was.
                EditText nthEditText = field.getView().findViewById(in.dorsanex.siemens.R.id.pick_location_edittext);
                if (restore) {
                    if (field.getRemoteValue() != null) {
                        nthEditText.setText(field.getRemoteValue());
                    }
                }

                String value = AppUtils.getEditTextValue(nthEditText);

                if (nthEditText != null) {
                    field.setRemoteValue(value);
                }

            } catch (Exception e) {
            }
        }
    }

    // Re-reads every field through readViewValue and rebuilds fieldValues from the result. Only
    // fields of type 2 or 16 that are not computed and are visible by criteria add their own
    // number. A visible, non-computed type 14 field adds numbers taken from the entity it points
    // to.
    final void collectFieldValues(boolean restore) {
        // Clearing first means the map holds only what this pass finds, so values from hidden or
        // deleted instances cannot carry over.
        fieldValues.clear();
        for (FormField2 field : fields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;
                for (int instance : sectionViewField.getInstanceFieldsMap().keySet()) {
                    List<SectionViewField> fields = sectionViewField.getInstanceFieldsMap().get
                            (instance);
                    for (SectionViewField innerField : fields) {
                        readViewValue(innerField, restore);
                        if ((innerField.getType() == 2 || innerField.getType() == 16)
                                && !innerField.getComputed()) {
                            // Each section instance gets its own key: selector "qty" in instance 2
                            // gives "qty[2]".
                            String selector = innerField.getSelector() + "[" + instance + "]";
                            if (!TextUtils.isEmpty(innerField.getRemoteValue()) && innerField.isItVisibleByCriteria()) {
                                fieldValues.put(selector, parseDoubleOrNull(innerField.getRemoteValue()));
                            } else {
                                // The map was cleared at the start, so this removal only matters
                                // when an earlier field in the same pass wrote the same key.
                                fieldValues.remove(selector);
                            }
                        }
                        if (innerField.getType() == 14 && !innerField.getComputed() && innerField.isItVisibleByCriteria()) {
                            if (innerField.getLocalValue() != null) {
                                // Numeric values of the picked entity are keyed by the field's selector
                                EntityRecord entityRecord = dateTimeFormatter.getEntityById(Long.parseLong(innerField.getLocalValue()));
                                // The single spec from findFieldSpec stores its value under the
                                // plain instance key "selector[instance]". The entity's local
                                // value must be a decimal id of an existing entity, because the
                                // record is used without a null check.
                                EntityFieldSpec entityFieldSpec = entityRuleChecker.findFieldSpec(entityRecord.getEntitySpecId());
                                if (entityFieldSpec != null) {
                                    String numericCallKey = innerField.getSelector() + "[" + instance + "]";
                                    AssignmentRecord entityField = EntityFieldDao.getInstance(getApplicationContext()).getEntityField(entityRecord.getEntityId(), entityFieldSpec.getFieldSpecId());
                                    if (innerField.isItVisibleByCriteria() && entityField != null && !TextUtils.isEmpty(entityField.getValue())) {
                                        fieldValues.put(numericCallKey, parseDoubleOrNull(entityField.getValue()));
                                    } else {
                                        fieldValues.remove(numericCallKey);
                                    }
                                }
                                // Each spec from findFieldSpecs adds its own key. For example,
                                // selector "asset", identifier "cost" and instance 2 give
                                // "asset_cost[2]". An empty or missing stored value removes that
                                // key.
                                List<EntityFieldSpec> numericAssets = entityRuleChecker.findFieldSpecs(entityRecord.getEntitySpecId());
                                if (numericAssets != null) {
                                    for (EntityFieldSpec numSpec : numericAssets) {
                                        String numericCallKey = innerField.getSelector() + "_" + numSpec.getIdentifier() + "[" + instance + "]";
                                        AssignmentRecord numericAsset = EntityFieldDao.getInstance(getApplicationContext())
                                                .getEntityField(entityRecord.getEntityId(), numSpec.getFieldSpecId());
                                        if (innerField.isItVisibleByCriteria() && numericAsset != null && !TextUtils.isEmpty(numericAsset.getValue())) {
                                            fieldValues.put(numericCallKey, parseDoubleOrNull(numericAsset.getValue()));
                                        } else {
                                            fieldValues.remove(numericCallKey);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Top-level fields follow the same rules as section fields, but their keys carry
                // no "[instance]" suffix.
                readViewValue(field, restore);
                // A null computed flag counts as not computed, so such a field still adds its
                // value.
                Boolean isComputed = field.getComputed() == null ? false : field.getComputed();
                if ((field.getType() == 2 || field.getType() == 16) && !isComputed) {
                    if (!TextUtils.isEmpty(field.getRemoteValue()) && field.isItVisibleByCriteria()) {
                        fieldValues.put(field.getSelector(), parseDoubleOrNull(field.getRemoteValue()));
                    } else {
                        fieldValues.remove(field.getSelector());
                    }
                }
                if (field.getType() == 14 && !isComputed && field.isItVisibleByCriteria()) {
                    if (field.getLocalValue() != null) {
                        // The local value is parsed as the entity's row id. The returned record is
                        // used right away, so the id must name an existing entity.
                        EntityRecord entityRecord = dateTimeFormatter.getEntityById(Long.parseLong(field.getLocalValue()));
                        EntityFieldSpec entityFieldSpec = entityRuleChecker.findFieldSpec(entityRecord.getEntitySpecId());
                        if (entityFieldSpec != null) {
                            AssignmentRecord entityField = EntityFieldDao.getInstance(getApplicationContext()).getEntityField(entityRecord.getEntityId(), entityFieldSpec.getFieldSpecId());
                            if (field.isItVisibleByCriteria() && entityField != null && !TextUtils.isEmpty(entityField.getValue())) {
                                fieldValues.put(field.getSelector(), parseDoubleOrNull(entityField.getValue()));
                            } else {
                                fieldValues.remove(field.getSelector());
                            }
                        }
                        List<EntityFieldSpec> numericAssets = entityRuleChecker.findFieldSpecs(entityRecord.getEntitySpecId());
                        if (numericAssets != null) {
                            for (EntityFieldSpec numSpec : numericAssets) {
                                // Without an instance, selector "asset" and identifier "cost" give
                                // the key "asset_cost".
                                String numericCallKey = field.getSelector() + "_" + numSpec.getIdentifier();
                                AssignmentRecord numericAsset = EntityFieldDao.getInstance(getApplicationContext())
                                        .getEntityField(entityRecord.getEntityId(), numSpec.getFieldSpecId());
                                if (field.isItVisibleByCriteria() && numericAsset != null && !TextUtils.isEmpty(numericAsset.getValue())) {
                                    fieldValues.put(numericCallKey, parseDoubleOrNull(numericAsset.getValue()));
                                } else {
                                    fieldValues.remove(numericCallKey);
                                }
                            }
                        }
                    }
                }
            }
        }
        clearState();
    }

    // Finishes through removeMissingFilesAndFinish unless the stored form is a draft. Only a draft
    // leads to the discard dialog.
    private void refreshVisibility() {
        Form form = draftRepository.getForm(localFormId);
        // The null check must come before the comparison with true. Otherwise unboxing a null
        // draft flag would throw.
        if (form == null || form.getDraft() == null
                || form.getDraft() != true) {
            removeMissingFilesAndFinish();
            return;
        }
        showDiscardDialog();
    }

    // Checks every field, including each inner field of every section instance, and passes each
    // result to showValidationResult. The loop does not stop at the first invalid field.
    final void validateAllFields() {
        final boolean afterSave = saveTiming == AdvancedWorkSearchActivity.SaveTiming.AfterSaveButtonClick;
        for (FormField2 field : fields) {
            if (field instanceof SectionViewField) {
                SectionViewField sectionViewField = (SectionViewField) field;
                for (int instance : sectionViewField.getInstanceFieldsMap().keySet()) {
                    List<SectionViewField> fields = sectionViewField.getInstanceFieldsMap().get
                            (instance);
                    for (SectionViewField innerField : fields) {
                        // The second argument is always false here. Only the third argument
                        // changes, following saveTiming.
                        EffortApplication.ValidationResult validationResult = checkValidity(innerField, false, afterSave);
                        EffortApplication.ValidationResult invalid = EffortApplication.ValidationResult.Invalid;
                        showValidationResult(validationResult, innerField);
                    }
                }
            } else {
                EffortApplication.ValidationResult validationResult = checkValidity(field, false, afterSave);
                EffortApplication.ValidationResult invalid = EffortApplication.ValidationResult.Invalid;
                showValidationResult(validationResult, field);
            }
        }
    }

    // Opens WorkFlowDetailsActivity for the current form, passing its id, the workflow title from
    // the form spec, and a stage label.
    private void openWorkflowDetails() {
        Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
        ButtonStyle buttonStyle = fieldDataCache.findByLocalFormIdFromDefaultDb(localFormId);
        // If the form has no workflow status record, nothing is started.
        if (buttonStyle == null) {
            return;
        }
        long formSpecId = draftRepository.getFormSpecIdByFormId(localFormId);
        String formTitle = fieldDao.getTitleById(formSpecId);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("workflowName", fieldDao.getTitleById(draftRepository.getFormSpecIdByFormId(localFormId)));
        intent.putExtra("formIdentifier", "");
        // The stage name is followed by the status label in parentheses, for example
        // "Survey(Open)".
        intent.putExtra("stageName", buttonStyle.getStageName() + "(" + buttonStyle.getStatusLabel() + ")");
        startActivity(intent);
    }

    // Reports whether value is acceptable for the field's type. Only types 2, 16, 19, 3, 11 and 8
    // are actually checked.
    private boolean isValidValue(FormField2 field, String value) {
        boolean isValid = true;

        switch (field.getType()) {
            case 2:
            case 16:
                // For numbers and emails, any result other than Invalid counts as valid.
                EffortApplication.ValidationResult result = AppUtils.validateNumber(value,
                        field.getRequired());
                isValid = result != EffortApplication.ValidationResult.Invalid;
                break;

            case 19:
                try {
                    // Dates and date-times are checked by parsing them and formatting the result
                    // again. Only an android.net.ParseException marks the value invalid; any other
                    // exception leaves the method.
                    AppUtils.getDateTimeFormat(this).format(DateUtils2.parseDateTime(value));
                } catch (ParseException e) {
                    isValid = false;
                }
                break;

            case 3:
                try {
                    AppUtils.getDateFormat(this).format(
                            AppUtils.parseDate(value));
                } catch (ParseException e) {
                    isValid = false;
                }
                break;

            case 11:
                try {
                    // The value must be at least five characters long: "09:30" gives day 9 and
                    // month 30. Shorter text throws StringIndexOutOfBoundsException and non-digits
                    // throw NumberFormatException, and neither is caught.
                    int day = Integer.parseInt(value.substring(0, 2));
                    int month = Integer.parseInt(value.substring(3, 5));
                    AppUtils.getTimeFormat(this).format(
                            AppUtils.getTime(day, month));
                } catch (ParseException e) {
                    isValid = false;
                }
                break;

            case 8:
                EffortApplication.ValidationResult emailResult = AppUtils.validateEmail(value, field.getRequired());
                isValid = emailResult != EffortApplication.ValidationResult.Invalid;
                break;

            default:
                // For other types, assume valid
                isValid = true;
        }
        return isValid;
    }

    // True when the value is not greater than at least one of the listed bounds.
    public static boolean isWithinAnyBound(List<String> monthWindows, Long currentTimeMs) {
        // A null or empty list, or a null time, gives false.
        if (monthWindows == null || monthWindows.size() <= 0 || currentTimeMs == null) {
            return false;
        }
        int size = monthWindows.size();
        for (int i = 0; i < size; i++) {
            // Example: with bounds ["100", "200"] and 150, the first test fails and the second
            // passes, so the result is true. An entry that is not a number throws when it is
            // reached.
            if (currentTimeMs <= Long.parseLong(monthWindows.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds click behavior to a link field view.
     */
    public static void bindLinkClick(final Context context,
                                     final FormField2 field,
                                     final TextView clickView,
                                     final TextView textView) {
        // Types that carry a record id make the text look like a link and open the matching screen
        // when tapped. Types 9, 10 and 8 only ask Linkify to detect links.
        switch (field.getType()) {
            case 14: {
                // For type 14 the local value must be a decimal id. An empty value leaves both
                // views untouched.
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    final long recordId = Long.parseLong(field.getLocalValue());
                    textView.setTextColor(0xFF0000EE);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    View.OnClickListener entityLinkClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "entityView", "From advanced form search", getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", recordId);
                            context.startActivity(intent);
                        }
                    };
                    // One listener serves both views, so tapping the label or the value opens the
                    // same record.
                    textView.setOnClickListener(entityLinkClickListener);
                    clickView.setOnClickListener(entityLinkClickListener);
                }
                break;
            }
            // Types 9, 10 and 8 set only an auto-link mask. No listener is attached, and Linkify
            // makes the matching text clickable.
            case 9: {
                textView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                break;
            }
            case 10: {
                textView.setAutoLinkMask(Linkify.WEB_URLS);
                break;
            }
            case 8: {
                textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                break;
            }
            case 7: {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    long recordId = Long.parseLong(field.getLocalValue());
                    // For type 7 the link is set up only if AppUtils.canViewCustomer allows this
                    // record. Otherwise the text is shown in black with no listener.
                    SettingsStore preferences = SettingsStore.getInstance(context.getApplicationContext());
                    CustomerRepository customerRepository = CustomerRepository.getInstance(context.getApplicationContext());
                    if (AppUtils.canViewCustomer(preferences, customerRepository, recordId)) {
                        textView.setTextColor(0xFF0000EE);
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        View.OnClickListener customerClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logEvent("actionClick", "viewCustomer",
                                        "From advanced form search", getClass().getSimpleName());
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", recordId);
                                context.startActivity(intent);
                            }
                        };
                        textView.setOnClickListener(customerClickListener);
                        clickView.setOnClickListener(customerClickListener);
                    } else {
                        textView.setTextColor(Color.BLACK);
                    }
                }
                break;
            }
            case 25: {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    final long recordId = Long.parseLong(field.getLocalValue());
                    textView.setTextColor(0xFF0000EE);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    View.OnClickListener entityLinkClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewform", "From advanced form search",
                                    getClass().getSimpleName());
                            // The form spec id is looked up at tap time, not when binding, and it
                            // opens this same activity for the linked form.
                            long formSpecId = FormRepository.getInstance(context).getFormSpecIdByFormId(recordId);
                            Intent intent = new Intent(context, AdvancedWorkSearchActivity.class);
                            intent.putExtra("_id", recordId);
                            intent.putExtra("form_spec_id", formSpecId);
                            context.startActivity(intent);
                        }
                    };
                    textView.setOnClickListener(entityLinkClickListener);
                    clickView.setOnClickListener(entityLinkClickListener);
                }
                break;
            }
            case 15: {
                if (!TextUtils.isEmpty(field.getLocalValue())) {
                    final long recordId = Long.parseLong(field.getLocalValue());
                    textView.setTextColor(0xFF0000EE);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    View.OnClickListener empClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewEmployee",
                                    "From advanced form search", getClass().getSimpleName());
                            Intent intent = new Intent(context, EmployeeActivity.class);
                            intent.putExtra("_id", recordId);
                            context.startActivity(intent);
                        }
                    };
                    textView.setOnClickListener(empClickListener);
                    clickView.setOnClickListener(empClickListener);
                }
                break;
            }
            case 17: {
                // Type 17 reads the id from the text view's tag, not from the field, so the tag
                // must be set. Only textView gets the listener here, and clickView is left as it
                // was.
                if (!TextUtils.isEmpty(textView.getTag().toString())) {
                    final long recordId = Long.parseLong(textView.getTag().toString());
                    textView.setTextColor(0xFF0000EE);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    View.OnClickListener empClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "entityView",
                                    "From advanced form search", getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", recordId);
                            context.startActivity(intent);
                        }
                    };
                    textView.setOnClickListener(empClickListener);
                }
                break;
            }
            // Any other type leaves both views unchanged.
            default:
                break;
        }
    }
}
