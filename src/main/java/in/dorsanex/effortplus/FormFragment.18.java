package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.FieldSpecRegistry;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprNameCollector;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {
    Context context;
    Context appContext;
    View rootView;
    private View contentView;
    private EntityDao choiceLookup;
    private FieldValueSpecDao optionStore;
    private FormFilteringDao attachmentStore3;
    private ListFilteringCriteriaDao attachmentRepo;
    private TerritoryDao attachmentView;
    private CustomEntityDao amountFormatter;
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private FieldSpecDao categoryStore;
    EmployeeDao employeeStore;
    private FormSpecDao customerIdRepository;
    private SettingsStore settings;
    CustomerRepository customerStore;
    private long formId2;
    private long formSpecId;
    private boolean autoFillToday;
    private boolean editMode;
    private boolean fromWork;
    private boolean fromCustomer;
    private long lastUpdateTime;
    private String capturedFilePath;
    private ArrayList<FormField2> fieldList;
    private ArrayList<FormField2> originalFields;
    private FormRepository formStore2;
    private Long employeeFilterId;
    FormField2 focusedItem;
    LinearLayout.LayoutParams childLayoutParams;
    int spinnerCount = 0;
    int dropdownCount = 0;
    HashMap<String, StringListHolder> cachedFilteringResults;

    enum RefreshReason {FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}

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
                    String name = choiceLookup.getEntityName(Long.parseLong(valueArray[j]));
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
     * This reports the active work id by saving the form for the current user. Each call therefore
     * performs a save.
     */
    @Override
    public Long getActiveWorkId() {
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
        List<FilterCriteria> populatedCriteria = attachmentRepo.getFilteringCriteria(formSpecId, targetField.getFieldSpecId(), formStateChangeAction);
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
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + customerStore.getRemoteCustomerId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 15:
                            case 30:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + employeeStore.getRemoteEmployeeId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 32:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + amountFormatter.getRemoteCustomEntityId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 14:
                            case 17:
                                EntityFieldSpec aEntity = EntityFieldSpecDao.getInstance(appContext).getEntityFieldSpec(criterion.getEntityFieldSpecId());
                                FieldSpec fieldSpec1 = FieldSpecDao.getInstance(appContext).getFieldSpec(criterion.getTargetFieldSpecId());
                                FieldSpec fieldSpec2 = FieldSpecRegistry.getInstance(appContext).getFieldSpec(criterion.getTargetFieldSpecId());
                                // A source entity of type 14 paired with a single-select target
                                // (14) sends one remote entity id. A multi-select target (17)
                                // sends a comma-joined list of remote ids. For example, local "3,
                                // 8" becomes something like "101,205". Any other combination falls
                                // back to the display value. The target spec is looked up in both
                                // FieldSpecDao and FieldSpecRegistry, and either one may match.
                                if (!TextUtils.isEmpty(sourceField.getLocalValue()) && aEntity.getType() == 14
                                        && ((fieldSpec1 != null && fieldSpec1.getType() == 14)
                                        || (fieldSpec2 != null && fieldSpec2.getType() == 14))) {
                                    value = "" + choiceLookup.getRemoteEntityId(Long.parseLong(sourceField.getLocalValue()));

                                } else if (!TextUtils.isEmpty(sourceField.getLocalValue()) && aEntity.getType() == 14
                                        && ((fieldSpec1 != null && fieldSpec1.getType() == 17)
                                        || (fieldSpec2 != null && fieldSpec2.getType() == 17))) {
                                    String[] uies = sourceField.getLocalValue().split(",");
                                    List<String> names = new ArrayList<>();
                                    for (int j = 0; j < uies.length; j++) {
                                        names.add("" + choiceLookup.getRemoteEntityId(Long.valueOf(Long.parseLong(uies[j].trim()))));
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
                                    saveForm(src);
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
        ArrayList<FormFilteringCriteria> populatedCriteria = attachmentStore3.getFilteringCriteria(formSpecId, targetField.getFieldSpecId(), formStateChangeAction);
        if (populatedCriteria != null) {
            for (FormFilteringCriteria criterion : populatedCriteria) {
                if (!TextUtils.isEmpty(criterion.getSourceFieldKey())) {
                    FormField2 sourceField = findFieldByKey(criterion.getSourceFieldKey());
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
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + customerStore.getRemoteCustomerId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 15:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + employeeStore.getRemoteEmployeeId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 32:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + amountFormatter.getRemoteCustomEntityId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 14:
                                value = !TextUtils.isEmpty(sourceField.getLocalValue()) ? "" + choiceLookup.getRemoteEntityId(Long.parseLong(sourceField.getLocalValue())) : null;
                                break;
                            case 25:
                                FieldSpec aField = categoryStore.getFieldSpecById(criterion.getFieldSpecId());
                                FieldSpec cField = FieldSpecDao.getInstance(context).getFieldSpec(criterion.getTargetFieldSpecId());
                                FieldSpec eField = FieldSpecRegistry.getInstance(context).getFieldSpec(criterion.getTargetFieldSpecId());
                                // A form-reference field (25) sends the remote form id only when
                                // both the criterion's field spec and the target spec are type 25.
                                // Otherwise it sends the display value.
                                if (!TextUtils.isEmpty(sourceField.getLocalValue()) && aField.getType() == 25
                                        && ((cField != null && cField.getType() == 25)
                                        || (eField != null && eField.getType() == 25))) {
                                    value = "" + formStore2.getRemoteFormId(Long.valueOf(Long.parseLong(sourceField.getLocalValue())));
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
     * Clearing tracking here means retrying media downloads that failed.
     */
    @Override
    public void clearTracking() {
        retryFailedDownloads();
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
        List<String> spinnerAreaOptions = attachmentView.getTerritoryTypes();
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
        savedInstanceState.putLong("localFormId", formId2);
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
}
