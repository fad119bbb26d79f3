package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CountryDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeTerritoryMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FollowUpFieldMappingStore;
import in.dorsanex.effortplus.dao.FontSpecDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NoteStore;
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
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorkSubTaskAutoFillStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.StringListHolder;
import in.dorsanex.effortplus.model.Work;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is used to create or edit a form instance.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {
    Context appContext;
    Context context;
    FormField2 focusedItem;

    private SettingsStore settings;
    private FormRepository formStore2;
    private SectionFieldStore entityLoader;
    private SectionFieldDao fieldStore;
    private FormSpecDao customerIdRepository;
    private NoteStore exportManager;
    private CustomerTypeDao customerTypeStore;
    private CustomerTypeWiseConfigsDao calendarHelper;
    private EntityFieldDao attachmentStore2;
    private CustomEntityDao amountFormatter;
    CustomEntitySpecStore entityTypeStore;
    private UserDefinedCustomerFieldsDao filterStore;
    private LocationsDao formStore;
    private FormFieldGroupStore labelResolver;
    private ColorDependencyDao deviceStore;
    private FormSubmissionInstanceConfigDao detailStore;
    private FormSubmissionDependencyDao commentStore;
    private FormSubmissionStatusDao fileStore;
    private UniqueConfigurationDao choiceStore2;
    private FontSpecDao choiceStore;
    private ListFilteringCriteriaDao attachmentRepo;
    private EntityDao choiceLookup;
    private FormFilteringDao attachmentStore3;
    private CustomEntityFilterDao dataProvider;
    private WorksDao choiceStore3;
    private WorkSharingMappingDao colorStore;
    private VisibilityCriteriaStore lockStore;
    private ActivitySpecDao checkInHelper;
    private SectionFieldValueStore choiceStore4;
    private FieldSpecDao categoryStore;
    private FieldsDao attachmentStore;
    private FieldValidationCriteriaDao groupStore;
    private FieldValueSpecDao optionStore;
    private FormFileRepository attachmentStore4;
    private FollowUpFieldMappingStore sectionCodec;
    private TerritoryDao attachmentView;
    private WorkSubTaskAutoFillStore progressDialog;
    private SectionFileStore mediaStore;

    // UI components
    View rootView;
    private Button actionButton;
    LinearLayout.LayoutParams childLayoutParams;
    LinearLayout.LayoutParams fieldLayoutParams;
    private String formName;
    boolean captureLocation;

    // Flags or status changing fields
    private boolean editMode;
    private boolean fromWork;
    private boolean fromCustomer;
    private boolean fromCustomEntity;
    private boolean contactPickerEnabled;
    private boolean customerSummaryEnabled = false;
    boolean customerSummaryActive;
    private boolean validationEnabled;

    // Long data fields
    private Long currentWorkId;
    private Long parentLocalId;
    private long formId2;
    private long formSpecId;
    private long sourceLocalFormIdForCopy;
    private long sourceFormSpecIdForCopy;

    Handler handler;
    EmployeeDao employeeStore;
    CustomerRepository customerStore;
    EmployeeTerritoryMappingDao contactStore;

    private DownloadReceiver downloadReceiver;

    // Field lists
    private ArrayList<FormField2> fieldList;
    private ArrayList<FormField2> originalFields;
    HashMap<String, StringListHolder> cachedFilteringResults;
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private String[] radioOptions = {"Pick Yes or No", "Yes", "No"};
    int spinnerCount = 0;
    int dropdownCount = 0;
    private String placeholderText = "";
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat timeFormat;

    private String capturedFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void updateMediaButtons(final FormField2 entry, final int mode) {

        LinearLayout view = (LinearLayout) entry.getView();

        MediaValue mediaValue = entry.getFile();
        LinearLayout mediaButtonView = (LinearLayout) view.findViewById(in.dorsanex.siemens.R.id.edit_controls_layout);
        Button playButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.play_button);
        Button deleteButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.delete_button);
        Button captureButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.capture_button);
        Button pickButton = (Button) view.findViewById(in.dorsanex.siemens.R.id.pick_button);

        // The media controls stay hidden only when there is neither a local path nor a remote id;
        // a remote id alone is enough to show them, with a download action.
        if (mediaValue == null || (TextUtils.isEmpty(mediaValue.getPath()) && mediaValue.getRemoteId() == null)) {
            mediaButtonView.setVisibility(View.GONE);
        } else {
            mediaButtonView.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);

            if (!TextUtils.isEmpty(mediaValue.getPath())) {
                File file = new File(mediaValue.getPath());
                if (file.exists()) {
                    playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.play_audio_form));
                } else {
                    mediaValue.setPath(null);
                    playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.download));
                }
            } else {
                // Reached only when the path is empty; a queued download replaces the download
                // label with the in-queue label.
                if (TextUtils.isEmpty(mediaValue.getPath()) && mediaValue.getRemoteId() != null) {
                    playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.download));
                    if (mediaValue.isQueued() != null && mediaValue.isQueued()) {
                        playButton.setText(context.getResources().getString(in.dorsanex.siemens.R.string.download_in_queue));
                    }
                }
            }
            // Delete is locked by the editable flag, the protected-field check, mode 2 or a
            // non-editable autofill, but not by the remote-field flag. Capture and pick below use
            // the remote-field flag instead and ignore the protected-field check.
            if ((entry.getEditable() != null && entry.getEditable() == 0) || isProtectedField(entry) || mode == 2 || (entry.getAutofillFieldEditable() != null && entry.getAutofillFieldEditable() == 0)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            mediaButtonView.setVisibility(View.VISIBLE);
        }

        if ((entry.getEditable() != null && entry.getEditable() == 0) || mode == 2 || (entry.getRemoteField() != null && entry.getRemoteField() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);

            // A per-field gallery setting of 1 or 0 wins; only when it is null does the global
            // "pickFromGallary" setting decide, and that setting defaults to true.
            if (entry.getMediaPickFromGallery() != null &&
                    entry.getMediaPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if (entry.getMediaPickFromGallery() != null &&
                    entry.getMediaPickFromGallery() == 0) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                if (!settings.getBoolean("pickFromGallary", true)) {
                    pickButton.setEnabled(false);
                    pickButton.setVisibility(View.GONE);
                } else {
                    pickButton.setEnabled(true);
                    pickButton.setVisibility(View.VISIBLE);
                }
            }
        }
        playButton.setTextColor(entry.getColor());
        deleteButton.setTextColor(entry.getColor());
        captureButton.setTextColor(entry.getColor());
        pickButton.setTextColor(entry.getColor());

        // After the buttons are rebuilt, the focused field's sub view is pointed at the new button
        // of the same action id (1 play, 2 delete, 3 capture, 4 pick), so focus can be restored on
        // a live view rather than a stale one.
        if (focusedItem != null && entry.equals(focusedItem)) {
            if (focusedItem.getSubView() != null &&
                    focusedItem.getSubViewId() != null) {
                // getSubViewId() is compared with Integer fields using ==, which compares
                // references. This holds here only because small Integer values from autoboxing
                // come from the shared cache.
                if (focusedItem.getSubViewId() == playAction) {
                    focusedItem.setSubView(playButton);
                    entry.setSubView(playButton);
                } else if (focusedItem.getSubViewId() == deleteAction) {
                    focusedItem.setSubView(deleteButton);
                    entry.setSubView(deleteButton);
                } else if (focusedItem.getSubViewId() == captureAction) {
                    focusedItem.setSubView(captureButton);
                    entry.setSubView(captureButton);
                } else if (focusedItem.getSubViewId() == pickAction) {
                    focusedItem.setSubView(pickButton);
                    entry.setSubView(pickButton);
                }
                focusCurrentField();
            }
        }

    }

    /**
     * Compresses an attached image in the background when the field sets a size limit, then
     * records the file's size and rebuilds the form on the UI thread.
     */
    private class ImageAttachTask extends AsyncTask<Void, Void, Void> {
        FormField2 entry;
        String path;
        Integer maxSize;

        ImageAttachTask(String path, FormField2 entry) {
            this.path = path;
            this.entry = entry;

            if (entry.getImageSizeEnabled() != null && entry.getImageSizeEnabled()) {
                if (entry.getImageSize() != null && entry.getImageSize() > 0) {
                    // The field's image size is in kilobytes, so a limit of 500 gives 512000
                    // bytes. Sizes of zero or less leave maxSize null, and no compression happens.
                    maxSize = entry.getImageSize() * 1024;   // for Kb
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (maxSize != null && maxSize > 0) {
                AppUtils.compressImage(context, path, maxSize);    // for Kb
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            MediaValue mediaValue = entry.getFile();
            // The file length is read after any compression, so the stored size matches the file
            // on disk.
            File file = new File(mediaValue.getPath());
            mediaValue.setFileSize(file.length());
            mediaValue.setTransferId(null);
            // A field with neither a view nor a file uri gets a full rebuild with the other flag
            // pair; any other field gets the lighter refresh.
            if (entry != null && entry.getView() == null && entry.getFileUri() == null) {
                rebuildForm(false, true, RefreshReason.FromNormal);
            } else {
                rebuildForm(true, false, RefreshReason.FromNormal);
            }
        }

    }

    void setupYesNoField(final FormField2 entry, LinearLayout view) {

        // A radio default of "-1" means no default, and an existing remote value is never
        // overwritten.
        if (entry.getRadioButtonDefaultValue() != null && !entry.getRadioButtonDefaultValue().equals("-1") && entry.getRemoteValue() == null) {
            entry.setRemoteValue(entry.getRadioButtonDefaultValue());
        }
        // A non-zero radio condition shows a radio group; zero or null falls back to a spinner
        // with the same Yes/No options.
        if (entry.getRadioButtonCondition() != null && entry.getRadioButtonCondition() != 0) {
            addRadioGroup(appContext, entry, view, radioOptions);
        } else {
            Spinner spinner = new Spinner(context);
            view.addView(spinner, fieldLayoutParams);
            entry.setView(spinner);

            bindSpinnerSelection(spinner, entry);

            AppUtils.attachSpinner(view, spinner, appContext);
        }

    }

    void setupSpinnerField(FormField2 entry, int editMode, String spinnerValue, int mode, boolean partialRefresh) {
        Spinner spinner = (Spinner) entry.getView();
        CountryDao countryStore = CountryDao.getInstance(appContext);
        List<String> spinnerValues = countryStore.getCountryNames();
        boolean computed = entry.getComputed() == null ? false : entry.getComputed();

        // Only mode 1 gets the country list with a prompt at index 0; any other mode passes null
        // to the adapter.
        if (mode == 1) {
            spinnerValues.add(0, "Pick a country");
        } else {
            spinnerValues = null;
        }
        // spinnerCount and dropdownCount go up only on a full build, so a partial refresh does not
        // count the same spinner twice.
        if (!partialRefresh) {
            spinnerCount++;
            if (editMode == 1) {
                dropdownCount++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerValues);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // An empty remote value selects the prompt row; otherwise the position is looked up by
            // the given value.
            if (TextUtils.isEmpty(entry.getRemoteValue())) {
                spinner.setSelection(0);
            } else {
                int index = AppUtils.indexOfValue(spinnerValues, spinnerValue);
                spinner.setSelection(index);
            }
        }

        if (!partialRefresh) {
            if ((entry.getEditable() != null && entry.getEditable() == 0) || isProtectedField(entry) || editMode == 2 || computed ||
                    (entry.getAutofillFieldEditable() != null && entry.getAutofillFieldEditable() == 0)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
            // getSelectedView() is null until the spinner has laid out a row, so recoloring is
            // skipped in that case.
            if (spinner.getSelectedView() != null) {
                ((TextView) spinner.getSelectedView()).setTextColor(entry.getColor());
            }
        }

    }

    // Drops media entries whose local file is gone and that were never uploaded
    public void removeMissingMediaFiles() {
        if (originalFields == null) {
            return;
        }
        for (FormField2 field : originalFields) {
            if (field.getIsGroupFieldSpec() == 1) {   // group fields
                List<FormField2> groupFields = (List<FormField2>) (List) field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
                for (FormField2 groupField : groupFields) {
                    if (groupField.getType() == 12 || groupField.getType() == 13) {
                        MediaValue mediaValue = groupField.getFile();
                        if (mediaValue != null && !TextUtils.isEmpty(mediaValue.getPath())) {
                            File file = new File(mediaValue.getPath());
                            if (!file.exists()) {
                                if (mediaValue.getRemoteId() == null || mediaValue.getRemoteId() == -1) {
                                    attachmentStore4.removeFieldMedia(groupField.getFieldSpecId(), groupField.getLocalFormId(), false);
                                }
                            }
                        }
                    }
                }
            } else if (field.getType() == 12 || field.getType() == 13) {
                MediaValue mediaValue = field.getFile();
                if (mediaValue != null && !TextUtils.isEmpty(mediaValue.getPath())) {
                    File file = new File(mediaValue.getPath());
                    if (!file.exists()) {
                        if (mediaValue.getRemoteId() == null || mediaValue.getRemoteId() == -1) {
                            attachmentStore4.removeFieldMedia(field.getFieldSpecId(), field.getLocalFormId(), false);
                        }
                    }
                }
            }
        }
    }

    void setupItemButton(FormField2 entry, int mode, String buttonText) {
        Button button = (Button) entry.getView();
        // The custom entity type extra must parse as a long id; a non-numeric value throws
        // NumberFormatException.
        CustomEntitySpec entitySpec = entityTypeStore.getSpec(Long.parseLong(entry.getCustomEntityTypeExtra()));
        if (TextUtils.isEmpty(buttonText)) {
            button.setText("Pick a " + entitySpec.getTitle());
        } else {
            button.setText(buttonText);
        }

        boolean notComputed = entry.getComputed() == null ? true : !entry.getComputed();
        // The button is enabled only when the field is not computed, not marked non-editable, not
        // protected, not in mode 2, and its autofill does not forbid editing. A null flag counts
        // as allowed.
        if (notComputed && (entry.getEditable() == null || entry.getEditable() != 0) &&
                !isProtectedField(entry) && mode != 2 &&
                (entry.getAutofillFieldEditable() == null || entry.getAutofillFieldEditable() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    void setupCustomerButton(FormField2 entry, int mode, String buttonText) {
        Button button = (Button) entry.getView();
        new ArrayList<>();
        FormFieldCondition customerFilterEntry =
                fetchReferenceItem(entry);
        List<Long> customerIds;
        if (customerFilterEntry != null && !TextUtils.isEmpty(customerFilterEntry.getValue())) {
            // A referenced filter value must parse as an int. With no filter, 0 and 0 are passed
            // as the unfiltered case.
            customerIds = customerStore.getFilteredCustomerIds(Integer.parseInt(customerFilterEntry.getValue()), customerFilterEntry.getCondition());
        } else {
            customerIds = customerStore.getFilteredCustomerIds(0, 0);
        }
        String displayText = "";
        // When the filter leaves exactly one customer, that customer is picked automatically and
        // marked in use, unless the field is protected.
        if (customerIds != null && customerIds.size() == 1 && !isProtectedField(entry)) {
            customerStore.setInUse(customerIds.get(0), true);
            entry.setLocalValue("" + customerIds.get(0));
            buttonText = getDisplayValue(entry);
        }
        ArrayList<FormFilteringCriteria> filteringConfigEntries = resolveRelatedDisplayValues(entry, 1, null);
        String query = formStore2.buildFilterQuery(filteringConfigEntries, null);
        List<String> filteredForms = formStore2.queryStrings(query);
        if (filteringConfigEntries != null) {
            // When zero or several forms match the filtering criteria, the current customer is
            // cleared if its form is not among the matches. The clear happens only when the button
            // text is empty or nothing matched; otherwise the text is kept.
            if (filteredForms == null ||
                    ((filteredForms.size() > 1 || filteredForms.size() < 1))) {
                Long localFormId;
                if ((TextUtils.isEmpty(buttonText) || filteredForms.size() == 0) && !TextUtils.isEmpty(entry.getLocalValue())
                        && (localFormId = customerStore.getLocalFormIdByCustomerId(Long.parseLong(entry.getLocalValue()))) != null
                        && localFormId > 0
                        && AppUtils.findIndexInList(filteredForms, String.valueOf(localFormId), context) == -1) {
                    entry.setLocalValue(null);
                    entry.setRemoteValue(null);
                    button.bringToFront();
                } else {
                    displayText = buttonText;
                }
            } else if (filteredForms != null && filteredForms.size() == 1 && !TextUtils.isEmpty(filteredForms.get(0))) {
                // When exactly one form matches, its id is mapped back to a customer; a form id of
                // 0 clears the value, and an unknown customer keeps the given text.
                Long pickedItem = Long.parseLong(filteredForms.get(0));
                if (pickedItem == 0) {
                    entry.setLocalValue(null);
                } else {
                    Long customerId = customerStore.getCustomerIdByLocalFormId(pickedItem);
                    if (customerId != null && customerId != 0) {
                        entry.setLocalValue("" + customerId);
                        displayText = getDisplayValue(entry);
                    } else {
                        displayText = buttonText;
                    }
                }
            } else {
                displayText = buttonText;
            }
        } else {
            displayText = buttonText;
        }

        if (TextUtils.isEmpty(displayText)) {
            button.setText("Pick a " + settings.getHtmlString("label_customer_singular", "Customer").toLowerCase());
        } else {
            button.setText(displayText);
        }

        boolean notComputed = entry.getComputed() == null ? true : !entry.getComputed();
        if (notComputed && (entry.getEditable() == null || entry.getEditable() != 0) &&
                !isProtectedField(entry) && mode != 2
                && (entry.getAutofillFieldEditable() == null || entry.getAutofillFieldEditable() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    @Override
    public boolean isTracking() {
        // A form that has no id yet, is not stored, or has a null temporary flag counts as
        // tracking; otherwise the stored flag decides.
        if (formId2 <= 0) {
            return true;
        }
        Form form = formStore2.getForm(formId2);
        if (form == null) {
            return true;
        }
        return form.getTemporary() == null || form.getTemporary();
    }

    void setupCustomerTypeSpinner(FormField2 entry, int mode, String fieldValue, int fieldMode, boolean typeChanged) {
        List<String> customerTypeList = customerTypeStore.getNames();
        // An empty type list is swapped for a fresh one-element list with a placeholder, so index
        // 0 is always a prompt row.
        if (!customerTypeList.isEmpty()) {
            customerTypeList.add(0, "Pick customer type");
        } else {
            customerTypeList = new ArrayList<>();
            customerTypeList.add(0, "No customer types");
        }

        Spinner spinner = (Spinner) entry.getView();
        // Unlike the country spinner, these counters go up on every call, including when the type
        // has changed.
        spinnerCount++;
        if (mode == 1) {
            dropdownCount++;
        }
        // When the type has changed, the existing adapter and enabled state are kept and only the
        // selection is updated.
        if (!typeChanged) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, customerTypeList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        if (TextUtils.isEmpty(entry.getRemoteValue())) {
            spinner.setSelection(0);
        } else {
            int index = AppUtils.indexOfValue(customerTypeList, fieldValue);
            spinner.setSelection(index);
        }

        if (!typeChanged) {
            boolean notComputed = entry.getComputed() == null ? true : !entry.getComputed();
            if (!notComputed || (entry.getEditable() != null && entry.getEditable() == 0) ||
                    mode == 2 || (entry.getRemoteField() != null && entry.getRemoteField() == 1)
                    || (entry.getAutofillFieldEditable() != null && entry.getAutofillFieldEditable() == 0)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
            if (spinner.getSelectedView() != null) {
                ((TextView) spinner.getSelectedView()).setTextColor(entry.getColor());
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        appContext = context.getApplicationContext();

        rootView = inflater.inflate(in.dorsanex.siemens.R.layout.fragment_form, container, false);
        actionButton = (Button) rootView.findViewById(in.dorsanex.siemens.R.id.refreshButton);
        actionButton.setTextColor(AppUtils.getAccentColor(context));
        if (getActivity() instanceof CustomerSummaryActivity) {
            customerSummaryActive = true;
        }
        // Missing arguments leave both ids null. getLong returns 0 for an absent key, so an
        // argument bundle without these keys gives 0, not null.
        if (getArguments() != null) {
            parentLocalId = getArguments().getLong("parentLocalId");
            currentWorkId = getArguments().getLong("currentWorkId");
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshForm(RefreshReason.FromNormal);
            }
        });

        handler = new Handler();
        // these LayoutParams are used when adding views to parent
        childLayoutParams = createChildLayoutParams();
        fieldLayoutParams = createFieldLayoutParams();
        attachmentRepo = ListFilteringCriteriaDao.getInstance(appContext);
        settings = SettingsStore.getInstance(appContext);
        customerTypeStore = CustomerTypeDao.getInstance(appContext);
        attachmentView = TerritoryDao.getInstance(appContext);
        filterStore = UserDefinedCustomerFieldsDao.getInstance(appContext);
        customerStore = CustomerRepository.getInstance(appContext);
        amountFormatter = CustomEntityDao.getInstance(appContext);
        entityTypeStore = CustomEntitySpecStore.getInstance(appContext);
        contactStore = EmployeeTerritoryMappingDao.getInstance(appContext);
        calendarHelper = CustomerTypeWiseConfigsDao.getInstance(getContext());
        employeeStore = EmployeeDao.getInstance(appContext);
        groupStore = FieldValidationCriteriaDao.getInstance(appContext);
        lockStore = VisibilityCriteriaStore.getInstance(appContext);
        deviceStore = ColorDependencyDao.getInstance(appContext);
        formStore2 = FormRepository.getInstance(appContext);
        attachmentStore = FieldsDao.getInstance(appContext);
        labelResolver = FormFieldGroupStore.getInstance(context);
        entityLoader = SectionFieldStore.getInstance(appContext);
        fieldStore = SectionFieldDao.getInstance(appContext);
        customerIdRepository = FormSpecDao.getInstance(appContext);
        formStore = LocationsDao.getInstance(appContext);
        categoryStore = FieldSpecDao.getInstance(appContext);
        optionStore = FieldValueSpecDao.getInstance(appContext);
        attachmentStore4 = FormFileRepository.getInstance(appContext);
        mediaStore = SectionFileStore.getInstance(appContext);
        choiceLookup = EntityDao.getInstance(appContext);
        EntityFieldSpecDao.getInstance(appContext);
        attachmentStore2 = EntityFieldDao.getInstance(appContext);
        exportManager = NoteStore.getInstance(appContext);
        WorkSpecFormSpecFollowUpDao.getInstance(appContext);
        progressDialog = WorkSubTaskAutoFillStore.getInstance(appContext);
        sectionCodec = FollowUpFieldMappingStore.getInstance(appContext);
        choiceStore4 = SectionFieldValueStore.getInstance(appContext);
        attachmentStore3 = FormFilteringDao.getInstance(appContext);
        choiceStore2 = UniqueConfigurationDao.getInstance(appContext);
        dateFormat = AppUtils.createDateFormat(appContext);
        choiceStore3 = WorksDao.getInstance(appContext);
        WorkStatusStore.getInstance(appContext);
        checkInHelper = ActivitySpecDao.getInstance(appContext);
        colorStore = WorkSharingMappingDao.getInstance(appContext);
        choiceStore = FontSpecDao.getInstance(appContext);
        detailStore = FormSubmissionInstanceConfigDao.getInstance(appContext);
        commentStore = FormSubmissionDependencyDao.getInstance(appContext);
        fileStore = FormSubmissionStatusDao.getInstance(appContext);
        dataProvider = CustomEntityFilterDao.getInstance(appContext);
        timeFormat = AppUtils.createTimeFormat(appContext);
        dayFormat = new SimpleDateFormat("HH:mm");
        formName = settings.getHtmlString("label_form_singular", "Form");
        captureLocation = settings.getBoolean("captureLocationInFormUpdate", false);
        // The filter cache survives recreation through the saved bundle; a fresh start begins with
        // an empty map.
        if (savedInstanceState == null) {
            cachedFilteringResults = new HashMap<>();
        } else {
            cachedFilteringResults = (HashMap<String, StringListHolder>) savedInstanceState.getSerializable("cachedFilteringResults");
            formId2 = savedInstanceState.getLong("localFormId");
            sourceLocalFormIdForCopy = savedInstanceState.getLong("sourceLocalFormIdForCopy");
            sourceFormSpecIdForCopy = savedInstanceState.getLong("sourceFormSpecIdForCopy");
            formSpecId = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            fromWork = savedInstanceState.getBoolean("fromWork");
            fromCustomer = savedInstanceState.getBoolean("fromCustomer");
            fromCustomEntity = savedInstanceState.getBoolean("isFromCustomEntity");
            originalFields = (ArrayList<FormField2>) savedInstanceState.getSerializable("originalFields");
            fieldList = (ArrayList<FormField2>) savedInstanceState.getSerializable("currentFields");
            capturedFilePath = savedInstanceState.getString("mediaPath");
            // The saved focused field is a deserialized copy, so the live field with the same spec
            // id is looked up in the restored lists.
            FormField2 focusedField = (FormField2) savedInstanceState.getSerializable("pickerViewField");
            Work currentWork = (Work) savedInstanceState.getSerializable("currentWork");
            if (focusedField != null) {
                focusedItem = findFieldById(focusedField.getFieldSpecId());
            }
        }
        // The receiver is registered for the local "download" broadcast on every onCreateView.
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("download");
        b.p.a.a_2.b(context).c(downloadReceiver, filter);
        customerSummaryEnabled = settings.getBoolean("customerSummaryViewEnabled", false);
        return rootView;
    }


    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent extra) {
            String action = extra.getAction();

            if ((action.equalsIgnoreCase("download"))) {
                // Downloads are applied only in edit mode and only for a local id that maps to a
                // known attachment; others are ignored.
                if (editMode && extra.hasExtra("localId")) {

                    Long localId = extra.getLongExtra("localId", 0L);
                    Object object = attachmentsByLocalId.get(localId);

                    if (object == null) {
                        return;
                    }
                    MediaValue mediaValue = (MediaValue) object;

                    MediaValue file1 = attachmentStore4.getFormFileById(localId);
                    // The file row is fetched again by id so the in-memory value takes the new
                    // local path and url before the form rebuilds.
                    mediaValue.setPath(file1.getPath());
                    mediaValue.setDownloadUrl(file1.getDownloadUrl());

                    rebuildForm(true, false, RefreshReason.FromNormal);

                }
            }
        }
    }

}
