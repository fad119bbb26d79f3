package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.a4.ExpressionEvaluator;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeFilterDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.model.AttachmentValue;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.ValidationCriteria;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController, DatePickerDialog.OnDateSetListener,TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private int selectedIndex = -1;

    private String capturedFilePath;

    Context context;
    private ArrayList<FormField2> fieldList;

    private HashMap<String, Object> formValues = new HashMap<>();

    LinearLayout.LayoutParams fieldLayoutParams;

    private boolean validationEnabled;

    EmployeeDao employeeStore;
    private EntityDao choiceLookup;
    CustomerRepository customerStore;
    private CustomerTypeDao customerTypeStore;
    private TerritoryDao attachmentView;
    private CustomEntityDao amountFormatter;
    private EmployeeFilterDao employeeFilterStore;
    private ListFilteringCriteriaDao listFilteringStore;

    Context appContext;

    AlertDialog activeDialog;

    private FormRepository formStore;

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Downloads are only applied while the form is in edit mode.
            if (action.equalsIgnoreCase("download") && editMode) {
                if (intent.hasExtra("localId")) {
                    Long localId = intent.getLongExtra("localId", 0);
                    AttachmentValue attachmentValueOld = attachmentsByLocalId.get(localId);
                    // Broadcasts for attachments that are not on this form are ignored.
                    if (attachmentValueOld == null) {
                        return;
                    }
                    AttachmentValue attachmentValueNew = attachmentStore4.getAttachment(localId);
                    // The stored path and status are copied into the form's own attachment object,
                    // and then the form is rebuilt to show them.
                    attachmentValueOld.setLocalMediaPath(attachmentValueNew.getLocalMediaPath());
                    attachmentValueOld.setDownloadStatus(attachmentValueNew.getDownloadStatus());
                    rebuildForm(true, false, RefreshReason.FromNormal);
                }
            }
        }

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
        formField.setRadioGroup(radioGroup);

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
            Integer numOfRowsFormField = formField.getRowType();
            // Row type 1 marks a table field. Only its current row is computed on this pass.
            if (numOfRowsFormField == 1) {
                int rowIndex = formField.getCurrentRowIndex();
                List<FormField2> tableRows = (List<FormField2>) (List) formField.getTableRows().get(rowIndex);
                for (FormField2 tableField : tableRows) {
                    boolean system = tableField.getSystem() == null ? false : tableField.getSystem();
                    // Table cells are computed without checking validationEnabled, unlike
                    // top-level fields below.
                    if(!(isVisibleType(tableField) && (system || (tableField.isComputed() && fillPlaceholders(tableField))))) {
                        continue;
                    }
                    String expressionString = tableField.getExpression();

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
                boolean system = formField.getSystem() == null ? false : formField.getSystem();
                // The parent default is applied before the visibility check, so it also reaches
                // fields that are not computed here.
                applyDefaultFromParent(formField, formValues);
                if(!(isVisibleType(formField) && (system || (formField.isComputed() && validationEnabled && fillPlaceholders(formField))))) {
                    continue;
                }
                String expressionString = formField.getExpression();
                StringReader reader = new StringReader(expressionString);

                // E1009 expressions are evaluated on a key built from the field's unique id
                if(formField.getExpression()!=null && formField.getExpression().contains("E1009")) {

                    if(FormValueFiller.parseExpressionNames(formField.getExpression()).size() > 1) {
                        // An E1009 expression that names more than one field is evaluated on the
                        // key "<uniqueId>_X". Otherwise the key is the unique id plus the part
                        // after the first underscore, so "E1009_5" on a field with id "abc"
                        // becomes "abc_5".
                        reader = new StringReader(formField.getUniqueId()+"_X");
                    }
                    else {
                        reader = new StringReader(formField.getUniqueId()+"_"+formField.getExpression().split("_")[1]);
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

                if (formField.getDataType() == 26) {
                    // Double.valueOf throws if the result is not numeric. Type 26 assumes the
                    // expression yields a number or null.
                    String formattedIndianAmount = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
                    if (TextUtils.isEmpty(formattedIndianAmount)) {
                        formattedIndianAmount = "";
                    }
                    formField.setValue(formattedIndianAmount);
                } else if (formField.getDataType() == 2 || formField.getDataType() == 16) {
                    String formattedAmount;
                    if (formField.getDataType() == 2) {
                        double prevValue1 = (value != null) ? Double.parseDouble(value.toString()) : 0d;
                        // The cast truncates toward zero, so 12.9 is shown as "12" and -3.7 as
                        // "-3" when no decimal limit is set.
                        long actualNumeric = (long) prevValue1;
                        formattedAmount = "";
                        if (value != null) {
                            if (formField.getDecimalLimit() > 0) {
                                formattedAmount = AppUtils.applyDecimalLimit(formField, formField.getDecimalLimit(), value.toString());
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
                            if (formField.getDecimalLimit() > 0) {
                                formattedAmount = AppUtils.applyDecimalLimit(formField, formField.getDecimalLimit(), value.toString());
                            } else {
                                formattedAmount += value.toString();
                            }
                        }
                    }

                    formField.setValue(formattedAmount);
                } else if (formField.getDataType() == 14 || formField.getDataType() == 7 || formField.getDataType() == 32
                        || formField.getDataType() == 15 || formField.getDataType() == 17 || formField.getDataType() == 30) {
                    formField.setIdValue(value == null ? "" : value.toString());
                } else if (formField.getDataType() == 3 || formField.getDataType() == 11 || formField.getDataType() == 19) {
                    // Date fields whose expression is "now" or "today" keep their current value
                    // here.
                    if (!"now".equalsIgnoreCase(formField.getExpression()) && !"today".equalsIgnoreCase(formField.getExpression())) {
                        if(formField.getDataType() == 11) {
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

                        if (formField.getDataType() == 26 || formField.getDataType() == 11) {
                            String formattedIndianAmount = AppUtils.formatAmount(value == null ? null : Double.valueOf(value.toString()));
                            // setText is called only when the text differs, and a null format
                            // result clears the box.
                            if (formattedIndianAmount != null && !formattedIndianAmount.equals(prevValue)) {
                                editText.setText(formattedIndianAmount);
                            } else if (formattedIndianAmount == null) {
                                editText.setText(null);
                            }
                        } else if (formField.getDataType() == 2 || formField.getDataType() == 16) {

                            String formattedAmount = "";
                            if (formField.getDataType() == 2) {
                                double prevValue1 = (value != null) ? Double.parseDouble(value.toString()) : 0d;
                                long actualNumeric = (long) prevValue1;
                                formattedAmount = "";
                                if (value != null) {
                                    if (formField.getDecimalLimit() > 0) {
                                        formattedAmount = AppUtils.applyDecimalLimit(formField, formField.getDecimalLimit(), value.toString());
                                    } else {
                                        formattedAmount += actualNumeric;
                                    }
                                }
                            } else if(formField.getDataType()==16) {
                                int limit = formField.getDecimalLimit();
                                if (value != null) {
                                    formattedAmount = AppUtils.applyDecimalLimit(formField, limit, value.toString());
                                    int decimalLimit = formField.getDecimalLimit();

                                    FieldSpecExtraStore store = new FieldSpecExtraStore(appContext);
                                    // Currency formatting applies only to type 16 fields that the
                                    // extra store marks as currency fields.
                                    if(store.isCurrencyField(formField.getFieldSpecId()) & formField.getDataType()==16) {
                                        String currencySymbol = store.getCurrencySymbol(formField.getFieldSpecId());

                                        Double numberValue = null;
                                        try {
                                            numberValue = Double.parseDouble(formattedAmount);
                                        } catch (NumberFormatException nfe) {

                                        }
                                        // This return leaves applyFormulas itself, so the fields
                                        // after this one are not computed in this pass.
                                        if (numberValue == null) return;
                                        String amountVal = Double.toString(Math.abs(numberValue));
                                        // The fraction length is taken from the plain double text.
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
                                                roundOff = store.getZeroPadding(diff);
                                            }
                                        } else {
                                            // A formatted number with no "." is treated as whole,
                                            // so "." and the full decimal limit's padding are
                                            // appended.
                                            roundOff = "." + store.getZeroPadding(decimalLimit);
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
                    if(formField.getDataType()==15) {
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
                    else if(formField.getDataType()==14) {
                        if(!TextUtils.isEmpty(formField.getIdValue())) {
                            String choiceValue = choiceLookup.getChoiceValue(Long.parseLong(formField.getIdValue()));
                            ((Button) view).setText(choiceValue);
                        }
                    }
                    else if(formField.getDataType()==7) {
                        if(!TextUtils.isEmpty(formField.getIdValue())) {
                            String customer = customerStore.getCustomerName(Long.parseLong(formField.getIdValue()));
                            ((Button) view).setText(customer);
                        }
                    }
                    else if(formField.getDataType()==32) {
                        if(!TextUtils.isEmpty(formField.getIdValue())) {
                            String customer = amountFormatter.getEntityName(Long.parseLong(formField.getIdValue()));
                            ((Button) view).setText(customer);
                        }
                    }
                    else if(formField.getDataType()==24) {
                        if(!TextUtils.isEmpty(formField.getValue())) {
                            // Customer type and territory fields read their id from getValue, not
                            // from getIdValue.
                            String customerTypeName = customerTypeStore.getCustomerTypeName(Integer.parseInt(formField.getValue()));
                            ((Button) view).setText(customerTypeName);
                        }
                    }
                    else if(formField.getDataType()==31) {
                        if(!TextUtils.isEmpty(formField.getValue())) {
                            String entityFieldValue = attachmentView.getTerritoryName(Long.parseLong(formField.getValue()));
                            ((Button) view).setText(entityFieldValue);
                        }
                    }
                    else if(formField.getDataType()==3 || formField.getDataType()==11) {
                        if(!TextUtils.isEmpty(formField.getValue())) {
                            ((Button) view).setText(formField.getValue());
                        }
                    }

                } else if (view instanceof LinearLayout) {
                    if(formField.getDataType()==19) {
                        String dateTime = getDisplayValue(formField);
                        updateDateTimeButtons(formField, formField.getViewMode(), dateTime);
                    }
                    else if (formField.getDataType() == 17) {
                        String visibleValue = getDisplayValue(formField);
                        renderMultiSelectField(formField, formField.getViewMode(), visibleValue, 1, selectedIndex);
                    } else if (formField.getDataType() == 30) {
                        String tagValue = getDisplayValue(formField);
                        rebuildTagList(formField, formField.getViewMode(), tagValue, 1, selectedIndex);

                    } else if (formField.getDataType() == 18) {
                        updateLocationField(formField, formField.getViewMode(), formField.getValue(), true);

                    }
                }
                else if (view instanceof Spinner) {
                    if (formField.getDataType() == 24) {

                        String displayValue = getDisplayValue(formField);
                        setupCustomerTypeSpinner(formField, formField.getViewMode(), displayValue, 1, true);
                    } else if(formField.getDataType() == 31) {
                        String entityValue = getDisplayValue(formField);
                        bindTerritorySpinner(formField, formField.getViewMode(), entityValue, 1, true);

                    } else if (formField.getDataType() == 20) {
                        String displayValue = getDisplayValue(formField);
                        setupSpinnerField(formField, formField.getViewMode(), displayValue, 1, true);
                    } else if (formField.getDataType() == 4) {
                        String displayValue = getDisplayValue(formField);
                        setupInputWidget(formField, formField.getViewMode(), displayValue, true);
                    }
                }
            }
        }
    }

    private boolean runValidations(FormField2 validatedField) {

        List<ValidationCriteria> validationCriterias = validatedField.getValidationCriterias();
        int numOfCriterias = validationCriterias.size();

        boolean ageValidationSuccess = false;
        // With no criteria the method returns false, and the field's error message and type are
        // left untouched.
        if (numOfCriterias > 0) {
            Integer cond = validationCriterias.get(0).getCondition();
            // The fold is seeded from the first criterion's condition. An OR chain (0) starts at
            // false and an AND chain starts at true, so the seed never decides the result by
            // itself.
            ageValidationSuccess = (cond.intValue() == 0) ? false : true;

            // The error message and type always come from the first criterion, even when a later
            // criterion is the one that fails.
            if (TextUtils.isEmpty(validationCriterias.get(0).getErrorMessage())) {
                validatedField.setErrorMessage("Validation failed");
            } else {
                validatedField.setErrorMessage(validationCriterias.get(0).getErrorMessage());
            }
            validatedField.setErrorType(validationCriterias.get(0).getErrorType());
        } else {
            return false;
        }

        for (ValidationCriteria e : validationCriterias) {
            String testingWithStaticValue = null;
            if (e.getValue() != null) {
                testingWithStaticValue = e.getValue();
            } else {
                // A referenced field only supplies a value when it is of type 2 or 16. For any
                // other type, null is passed on as the value to test against.
                FormField2 testWithField = findFieldByKey(e.getFieldKey());
                if (testWithField != null) {
                    if (testWithField.getDataType() == 2 || testWithField.getDataType() == 16) {
                        testingWithStaticValue = testWithField.getValue();
                    }
                } else {
                    // A criterion whose referenced field is not on the form is skipped and does
                    // not take part in the fold.
                    continue;
                }
            }
            boolean currValidationSuccess = AppUtils.validateNumber(testingWithStaticValue, validatedField, e);

            Integer cond = e.getCondition();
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
        List<ValidationCriteria> validationCriterias = validatedField.getValidationCriterias();
        if(validationCriterias.size() > 0) {
            Long fieldSpecId = FieldSpecDao.getInstance(F0()).getFieldSpecId(validatedField.getFieldId());

            validateStartDate = FieldValidationCriteriaDao.getInstance(F0()).getValidateStartDate(fieldSpecId);
            validateStopDate = FieldValidationCriteriaDao.getInstance(F0()).getValidateStopDate(fieldSpecId);

            Integer cond = validationCriterias.get(0).getCondition();
            // The fold is seeded the same way as in runValidations: condition 0 starts at false,
            // anything else at true.
            ageValidationSuccess = (cond == 0) ? false : true;

            if(TextUtils.isEmpty(validationCriterias.get(0).getErrorMessage())) {
                validatedField.setErrorMessage("Validation failed");
            }
            else {
                validatedField.setErrorMessage(validationCriterias.get(0).getErrorMessage());
            }
            validatedField.setErrorType(validationCriterias.get(0).getErrorType());
        }
        else {
            return false;
        }

        for (ValidationCriteria e : validationCriterias) {
            boolean currValidationSuccess = false;
            if (e.getValue() != null || e.getValueExpression() != null) {
                String startDateValue = null;
                String stopDateValue = null;
                boolean isSystemGenerated = false;
                FormField2 testWithField = null;
                // Values from the criterion or from referenced fields are used only when both
                // stored limits are null. Otherwise only the stored numeric limits give the date
                // bounds.
                if (validateStartDate == null && validateStopDate == null) {
                    if (e.getStartValue() != null) {
                        startDateValue = e.getStartValue();
                    } else {
                        testWithField = findFieldByKey(e.getStartFieldKey());
                        if (testWithField != null) {
                            if (testWithField.getDataType() == 3) {
                                startDateValue = testWithField.getValue();
                            } else if (testWithField.getDataType() == 11) {
                                startDateValue = testWithField.getValue();
                            } else if (testWithField.getDataType() == 19) {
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
                        testWithField = findFieldByKey(e.getFieldKey());
                        if (testWithField != null) {
                            if (testWithField.getDataType() == 3) {
                                stopDateValue = testWithField.getValue();
                            } else if (testWithField.getDataType() == 11) {
                                stopDateValue =  testWithField.getValue();
                            } else if (testWithField.getDataType() == 19) {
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
                        stopDateValue = k.b.a.a.c_2.h(DateUtils2.getStopDate(Integer.parseInt(validateStopDate)).trim())[0];
                        startDateValue = k.b.a.a.c_2.h(DateUtils2.getStartDate(Integer.parseInt(validateStartDate)).trim())[0];
                    } else if (validateStopDate != null && AppUtils.isNumeric(validateStopDate, true)) {
                        stopDateValue = k.b.a.a.c_2.h(DateUtils2.getStopDate(Integer.parseInt(validateStopDate)).trim())[0];
                    } else if (validateStartDate != null && AppUtils.isNumeric(validateStartDate, true)) {
                        // The start date limit is passed in the first argument
                        stopDateValue = k.b.a.a.c_2.h(DateUtils2.getStartDate(Integer.parseInt(validateStartDate)).trim())[0];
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

                Integer cond = e.getCondition();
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
        List<Long> fieldSpecIds = listFilteringStore.getFieldSpecIds(String.valueOf(dependentField.getFormSpecId()), dependentField.getUniqueId());
        // A null list of dependent specs means there is nothing to update.
        if(fieldSpecIds == null) {
            return;
        }
        for(Long fieldSpecId : fieldSpecIds) {
            // i tracks the loop position so that fieldList.get(i) is the same object as field.
            int i=0;
            for (FormField2 field : fieldList) {
                if(field.getFieldSpecId().equals(fieldSpecId)) {
                    if(field.getDataType()==17) {
                        // A sub id of 0 clears the selection first, so the filter below only runs
                        // on ids that are still set.
                        if(subTaksId==0) {
                            fieldList.get(i).setIdValue(null);
                            renderMultiSelectField(field, 1, null, 1, selectedIndex);
                        }
                        Long listFieldId = listFilteringStore.getListFieldSpecId(field.getFieldSpecId(), field.getFormSpecId());
                        if(field.getIdValue()!=null) {
                            String[] empIds = TextUtils.split(fieldList.get(i).getIdValue(), ",");
                            List<String> verifiedIds = new ArrayList<>();
                            for(String empId : empIds) {
                                // Only ids that the employee filter allows for this list field and
                                // sub id are kept.
                                if(employeeFilterStore.isEmployeeAllowed(empId, listFieldId, subTaksId)) {
                                    verifiedIds.add(empId);
                                }
                            }
                            // When no ids pass, the selection becomes null rather than an empty
                            // string.
                            if(verifiedIds.size() > 0) {
                                fieldList.get(i).setIdValue(TextUtils.join(",", verifiedIds));
                            }
                            else {
                                fieldList.get(i).setIdValue(null);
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
        if(field2.getDataType()==null) {

        } else if (field2.getDataType() == 7
                || field2.getDataType() == 32
                || field2.getDataType() == 15
                || field2.getDataType() == 14
                || field2.getDataType() == 17
                || field2.getDataType() == 30) {

            // Picker and multi-select types compare their id values, not their display values.
            if(!TextUtils.equals(field2.getIdValue(), field1.getIdValue())) {
                return true;
            }
        } else if(field2.getDataType() == 12
                || field2.getDataType() == 13) {
            AttachmentValue pinned1 = field1.getAttachment();
            AttachmentValue pinned2 = field2.getAttachment();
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

}
