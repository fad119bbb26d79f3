package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.siemens.R;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Form screen: writes stored values into the field views, reads them back and collects
// the values used for formula evaluation.
public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {


    Context context;
    private int selectedIndex = -1;

    private Long dateFieldValue;
    private ArrayList<FormField2> fieldList;
    private HashMap<String, Object> formValues = new HashMap();

    private boolean validationEnabled;
    Context appContext;
    private SectionFieldValueStore choiceStore4;
    EmployeeDao employeeStore;
    CustomerRepository customerStore;
    private CustomerTypeDao customerTypeStore;
    private TerritoryDao attachmentView;
    private FieldValueSpecDao optionStore;
    private EntityDao choiceLookup;
    private CustomEntityDao amountFormatter;


    /**
     * Handler for a broadcast that tells us an attachment has finished downloading in the background.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to "download" broadcasts while editing that carry a localId; others are
            // ignored.
            if (intent.getAction().equalsIgnoreCase("download") && editMode && intent.hasExtra("localId")) {
                //This is the local id of the file that had finished downloading.
                Long localId = intent.getLongExtra("localId", 0L);
                Object currentValue = attachmentsByLocalId.get(localId);
                // Downloads for files not held by this form are ignored.
                if (currentValue == null) {
                    return;
                }
                //Now retrieve the file from the local store using the local id and copy its state over.
                MediaValue attachment = (MediaValue) currentValue;
                MediaValue updatedFile = attachmentStore4.getFormFileById(localId);
                attachment.setLocalMediaPath(updatedFile.getLocalMediaPath());
                attachment.setReadable(updatedFile.getReadable());
                // The form is rebuilt so the attachment view picks up the new local path and
                // readability.
                rebuildForm(true, false, RefreshReason.FromNormal);
            }
        }
    }

    private void applyValueToView(Object value, FormField2 field) {
        int type = field.getType();
        String newValue = "";
        // Type 26 and type 11 store amount-formatted text; a non-numeric value throws
        // NumberFormatException from Double.valueOf.
        if (type == 26) {
            String existingValue = Utils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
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
                        String existingValue = Utils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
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
                            existingValue = Utils.formatWithLimit(field, field.getDecimalValueLimit().intValue(), value.toString());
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
                    existingValue = Utils.formatWithLimit(field, field.getDecimalValueLimit().intValue(), value.toString());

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
                                        newValue = Utils.formatWithLimit(field, field.getDecimalValueLimit().intValue(), value.toString());
                                    } else {
                                        newValue = "" + longValue;
                                    }
                                }
                            }
                        } else if (field.getType().intValue() == 16) {
                            int decimalLimit = field.getDecimalValueLimit();
                            if (value != null) {
                                newValue = Utils.formatWithLimit(field, decimalLimit, value.toString());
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
                    String formattedValue = Utils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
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
                field.clearDisplayValue(null);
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
                    String entityName = choiceLookup.getEntityName(entityId);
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
                    String title = amountFormatter.getTitle(customEntityId);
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
                    String territoryName = attachmentView.getName(territoryId);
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
                updateDateTimeButtons(field, field.getVisibility(), existingValue);
            } else if (field.getType().intValue() == 17) {
                existingValue = getDisplayValue(field);
                renderMultiSelectField(field, field.getVisibility(), existingValue, 1, selectedIndex);
            } else if (field.getType().intValue() == 30) {
                existingValue = getDisplayValue(field);
                rebuildTagList(field, field.getVisibility(), existingValue, 1, selectedIndex);
            } else if (field.getType().intValue() == 18) {
                String address = field.getRemoteValue();
                updateLocationField(field, field.getVisibility(), address, true);
            }

        } else if (view instanceof Spinner) {
            String existingValue;
            if (field.getType().intValue() == 24) {
                existingValue = getDisplayValue(field);
                setupCustomerTypeSpinner(field, field.getVisibility(), existingValue, 1, true);
            } else if (field.getType().intValue() == 31) {
                existingValue = getDisplayValue(field);
                bindTerritorySpinner(field, field.getVisibility(), existingValue, 1, true);
            } else if (field.getType().intValue() == 20) {

                existingValue = getDisplayValue(field);
                setupSpinnerField(field, field.getVisibility(), existingValue, 1, true);

            } else if (field.getType().intValue() == 4) {

                existingValue = getDisplayValue(field);
                setupInputWidget(field, field.getVisibility(), existingValue, true);
            }

        }
    }



    private void openDocumentPicker(int requestCode) {
        Utils.initDocumentStorage(context.getApplicationContext());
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
                field.setRemoteValue(Utils.getTextValue(editText));
                Double value = null;
                String formattedValue;
                int decimalValueLimit;
                if (field.getType().intValue() == 16 || field.getType().intValue() == 2) {
                    if (!TextUtils.isEmpty(field.getRemoteValue())) {
                        if (field.getRemoteValue() != null && !TextUtils.isEmpty(field.getRemoteValue())) {
                            if (TextUtils.isEmpty(Utils.getTextValue(editText))) {
                                field.setRemoteValue(field.getRemoteValue());
                            } else {
                                // Grouping commas, currency symbols and signs are stripped before
                                // formatting, so text this method wrote earlier parses again; a
                                // minus sign is removed too.
                                field.setRemoteValue(Utils.getTextValue(editText).replaceAll("[^0-9.]", ""));
                            }
                            decimalValueLimit = field.getDecimalValueLimit().intValue();
                            formattedValue = Utils.formatWithLimit(field, decimalValueLimit, field.getRemoteValue());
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

                                // Counts the digits after the decimal point in the plain double
                                // text, e.g. 12.5 gives "12.5", so var is 1; this count decides
                                // how much zero padding follows.
                                String doubleValue = Double.toString(Math.abs(value));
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
                                    after = "." + specExtraStore.zeroPad(decimalValueLimit);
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
                id = attachmentView.findIdByName(value);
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
                        field.setRemoteValue(Utils.getTextValue(editText));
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
                        id = choiceStore4.findIdByFieldSpecAndValue(field.getFieldSpecId(), value);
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
                            double number = Utils.parseAmount(groupField.getRemoteValue());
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
                            FormValueFiller.putEntityValues(-1, groupField, this.formValues, this.context, true);
                            continue;
                        }
                        FormValueFiller.putEntityValues(-1, groupField, this.formValues, this.context, false);
                        continue;
                    }
                    if (groupField.getType().intValue() == 17 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putMultiSelectValues(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    // Grouped tag fields are collected like multi-select fields, whereas top-level
                    // tag fields use putTagValues.
                    if (groupField.getType().intValue() == 30 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putMultiSelectValues(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 24 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putCustomerTypeValues(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 31 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putTerritoryValues(-1, groupField, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 7 && !isComputed && groupField.isItVisibleByCriteria()) {
                        System.currentTimeMillis();
                        FormValueFiller.putCustomerValues(groupField, -1, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 32 && !isComputed && groupField.isItVisibleByCriteria()) {
                        System.currentTimeMillis();
                        FormValueFiller.putCustomEntityValues(groupField, -1, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 15 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putEmployeeValues(groupField, -1, this.formValues, this.context);
                        continue;
                    }
                    if (groupField.getType().intValue() == 25 && !isComputed && groupField.isItVisibleByCriteria()) {
                        FormValueFiller.putDateRangeValues(-1, groupField, this.formValues, this.context);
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
                FormValueFiller.fillReferencedValues(this.fieldList, field, -1, this.formValues, this.context);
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
                    double fieldValue = Utils.parseAmount(field.getRemoteValue());
                    this.formValues.put(field.getSelector(), fieldValue);
                    continue;
                }
                this.formValues.remove(field.getSelector());
                continue;
            }
            if (field.getType().intValue() == 14 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putEntityValues(-1, field, this.formValues, this.context, false);
                continue;
            }
            if (field.getType().intValue() == 17 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putMultiSelectValues(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 30 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putTagValues(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 24 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putCustomerTypeValues(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 31 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putTerritoryValues(-1, field, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 7 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putCustomerValues(field, -1, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 32 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putCustomEntityValues(field, -1, this.formValues, this.context);
                continue;
            }
            if (field.getType().intValue() == 15 && !isComputed && field.isItVisibleByCriteria()) {
                FormValueFiller.putEmployeeValues(field, -1, this.formValues, this.context);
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


}
