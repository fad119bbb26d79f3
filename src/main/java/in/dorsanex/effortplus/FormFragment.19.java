package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {
    Context context;
    private SettingsStore settings;
    CustomEntityFilterDao dataProvider;
    LinearLayout.LayoutParams fieldLayoutParams;
    private FormRepository formStore;
    private FieldsDao fieldsDao;
    private SectionFieldDao sectionFieldDao;
    private Long currentWorkId;
    private String saveExtra;
    private TaggedDatePickerDialog datePickerHelper;
    Context appContext;
    FormField2 activeField;
    private Long parentId;
    private WorkStatusStore workStatusStore;
    private boolean uniqueKeyCheckEnabled;
    private boolean capturePending;
    private FormFileRepository attachmentStore;
    private long localFormId;
    private String formName;
    private long formSpecId;
    EmployeeDao employeeStore;
    private long localCustomerId;
    private boolean editMode;
    private long sourceId;
    private WorksDao worksDao;
    private ArrayList<FormField2> fieldList;
    // Pending action codes stored on a media field before the action runs
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private String[] radioOptions = {"Pick Yes or No", "Yes", "No"};
    int spinnerCount = 0;
    int dropdownCount = 0;
    private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<>();
    private int noSelectionIndex = 2;
    private HashMap<String, FormField2> fieldsByKey;

    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    enum RefreshReason {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Returns the next field after this one that can be edited, skipping non-editable ones by
     * recursion. It stops with null at a section view or at the end of the list.
     */
    FormField2 findNextEditableField(FormField2 field) {
        if (field instanceof SectionViewField) {
            return null;
        }

        for (int i = 0; i < fieldList.size(); i++) {
            // Fields are matched by selector, so two fields with the same selector would both be
            // scanned.
            if (fieldList.get(i).getSelector().equals(field.getSelector())) {
                int nextIndex = i + 1;
                if (nextIndex < fieldList.size() && !(fieldList.get(nextIndex) instanceof SectionViewField)) {
                    if (isEditableField(fieldList.get(nextIndex))) {
                        return fieldList.get(nextIndex);
                    } else {
                        return findNextEditableField(fieldList.get(nextIndex));
                    }
                }
            }
        }
        return null;
    }

    void setupInputWidget(FormField2 field, int fieldType, String defaultValue, boolean isEditable) {
        Integer radioButtonCondition = field.getRadioButtonCondition();
        // A non-zero radio condition draws the value as a radio group, otherwise as a spinner.
        // Both use index 1 for "true" and 2 for any other non-empty value.
        if (radioButtonCondition != null && field.getRadioButtonCondition().intValue() != 0) {
            RadioGroup radioGroup = (RadioGroup) field.getView();

            if (TextUtils.isEmpty(field.getRemoteValue())) {
                // An empty value checks id 0, meaning "Pick Yes or No".
                radioGroup.check(0);
            } else {
                boolean radioCheck = Boolean.parseBoolean(field.getRemoteValue());
                radioGroup.check(radioCheck ? 1 : 2);
            }

            // Enabling is only touched when isEditable is false. The widget is enabled unless the
            // field is computed, not editable, of type 2, read-only or protected, or an autofill
            // field that cannot be edited.
            if (!isEditable) {
                if (!(field.getComputed() != null && field.getComputed().booleanValue())
                        && (field.getEditable() == null || field.getEditable().intValue() != 0)
                        && fieldType != 2
                        && (field.getReadOnly() == null || field.getReadOnly().intValue() != 1)
                        && (field.getAutofillFieldEditable() == null || field.getAutofillFieldEditable().intValue() != 0)) {
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioGroup.getChildAt(i).setEnabled(true);
                    }
                } else {
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioGroup.getChildAt(i).setEnabled(false);
                    }
                }
            }
        } else {
            Spinner spinner = (Spinner) field.getView();
            // The spinner list is "Pick Yes or No", "Yes", "No". An empty value selects
            // noSelectionIndex (2), so it shows "No", not the prompt.
            String[] spinnerList = radioOptions;
            spinnerCount = spinnerCount + 1;
            if (fieldType == 1) {
                dropdownCount = dropdownCount + 1;
            }

            if (!isEditable) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }

            if (TextUtils.isEmpty(field.getRemoteValue())) {
                spinner.setSelection(noSelectionIndex);
            } else {
                boolean radioCheck = Boolean.parseBoolean(field.getRemoteValue());
                spinner.setSelection(radioCheck ? 1 : 2);
            }

            if (!isEditable) {
                if (!(field.getComputed() != null && field.getComputed().booleanValue())
                        && (field.getEditable() == null || field.getEditable().intValue() != 0)
                        && fieldType != 2
                        && !isProtectedField(field)
                        && (field.getAutofillFieldEditable() == null || field.getAutofillFieldEditable().intValue() != 0)) {
                    spinner.setEnabled(true);
                } else {
                    spinner.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void k2() {
        super.k2();
        refreshForm();
    }

    @Override
    public void setAlarm(Long localCustomerId, Long formSpecId, boolean editMode, boolean addMode, boolean angularRebuild, long parentId, Long localFormId, long sourceId) {
        this.sourceId = sourceId;
        configureForm(localCustomerId, formSpecId, editMode, addMode, angularRebuild, parentId, localFormId);
    }

    boolean isEditableField(FormField2 field) {
        // getEditable, getVisible and getComputed are unboxed here, so a null in any of them
        // throws.
        return (field.getSelector() != null && field.getEditable().intValue() != 0 && field.getVisible().intValue() != 0
            && field.isVisibleForClient() && field.isItVisibleByCriteria() && field.isItEnabledByCriteria() && !field.getComputed());
    }

    FormField2 getFieldForView(View view) {
        FormField2 tag = (FormField2) view.getTag();
        // The view tag is used only for its selector; the live field is looked up again by key, so
        // stale tags resolve to current state.
        return (tag != null ? findFieldByKey(tag.getSelector()) : tag);
    }

    public void validateAndSave(int action) {
        // In edit mode with unique keys on, a key taken by another form stops the save entirely;
        // otherwise the key is handed to the host activity before the save.
        if (editMode && uniqueKeyCheckEnabled && !fieldsByKey.isEmpty()) {
            String formKey = buildFormKey();
            if (!isUniqueKeyAvailable(formKey)) {
                return;
            }
            Context host = context;
            if (host instanceof WorkActivity) {
                WorkActivity activity = (WorkActivity) host;
                if (activity != null) {
                    activity.setFormKey(formKey);
                }
            }
        }
        FormField2 startField = findFieldById(EffortProvider.WorkFields.START_TIME_ID);
        FormField2 endField = findFieldById(EffortProvider.WorkFields.END_TIME_ID);
        FormField2 employeeField = findFieldById(EffortProvider.WorkFields.EMPLOYEE_ID);
        // The overlap check runs only when a start or end time is visible and an employee value
        // exists. The employee field is dereferenced here without a null check.
        if ((startField != null && startField.isVisibleForClient() || endField != null && endField.isVisibleForClient())
                && employeeField.getLocalValue() != null) {
            // An empty employee value leaves the server id at 0.
            Long employeeId = 0L;
            if (!TextUtils.isEmpty(employeeField.getLocalValue())) {
                Long localEmployeeId = Long.parseLong(employeeField.getLocalValue());
                employeeId = employeeStore.getServerId(localEmployeeId);
            }
            // Number of the employee's works that overlap the entered time range
            int overlapCount;
            // If only one time field is visible, its value is used for both ends of the range, so
            // a single point in time is checked.
            if (startField != null && endField != null) {
                overlapCount = worksDao.countOverlappingWorks(
                        startField.isVisibleForClient() ? startField.getRemoteValue() : endField.getRemoteValue(),
                        endField.isVisibleForClient() ? endField.getRemoteValue() : startField.getRemoteValue(),
                        employeeId, currentWorkId);
            } else {
                overlapCount = 0;
            }
            Date startDate = DateUtils2.parseDateTime(startField.isVisibleForClient() ? startField.getRemoteValue() : endField.getRemoteValue());
            // An empty visible end time falls back to the start value, so the message shows the
            // same time twice rather than null.
            Date endDate = DateUtils2.parseDateTime(endField.isVisibleForClient() && !TextUtils.isEmpty(endField.getRemoteValue())
                    ? endField.getRemoteValue() : startField.getRemoteValue());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String endText = null;
            String startText;
            if (startDate != null) {
                startText = format.format(startDate);
            } else {
                startText = null;
            }
            if (endDate != null) {
                endText = format.format(endDate);
            }
            Context host = context;
            if (host instanceof WorkActivity) {
                final WorkActivity workActivity = (WorkActivity) host;
                if (overlapCount > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Warning !");
                    StringBuilder messageBuilder = new StringBuilder().append("You have ").append(overlapCount)
                            .append(" overlapping works ");
                    boolean empty = TextUtils.isEmpty(startText);
                    String separator = " at ";
                    StringBuilder rangeBuilder;
                    // With no start text the message reads " at <end>", with no end text " at
                    // <start>", and with both " between <start> and <end>".
                    if (empty) {
                        rangeBuilder = new StringBuilder();
                        rangeBuilder.append(separator);
                        rangeBuilder.append(endText);
                    } else if (TextUtils.isEmpty(endText)) {
                        rangeBuilder = new StringBuilder();
                        rangeBuilder.append(" at ");
                        rangeBuilder.append(startText);
                    } else {
                        rangeBuilder = new StringBuilder();
                        rangeBuilder.append(" between ");
                        rangeBuilder.append(startText);
                        separator = " and ";
                        rangeBuilder.append(separator);
                        rangeBuilder.append(endText);
                    }
                    AlertDialog dialog = builder.setMessage(messageBuilder.append(rangeBuilder.toString()).append(".").toString())
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            WorkActivity activity = workActivity;
                            if (activity != null) {
                                // Continue saves despite the overlaps, and Modify only closes the
                                // dialog. Touching outside the dialog does not dismiss it, so the
                                // user has to choose one.
                                activity.saveWork(action, FormFragment.this.saveExtra);
                            }
                        }
                    }).setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    workActivity.saveWork(action, saveExtra);
                }
            }
            Context followupHost = context;
            if (followupHost instanceof FollowupWorkActivity) {
                final FollowupWorkActivity followupActivity = (FollowupWorkActivity) followupHost;
                if (overlapCount > 0) {
                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Warning !")
                            .setMessage("You have " + overlapCount + " Scheduled works between " + startText + " to " + endText + " .")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            FollowupWorkActivity activity = followupActivity;
                            if (activity != null) {
                                activity.saveFollowupWork();
                            }
                        }
                    }).setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    followupActivity.saveFollowupWork();
                }
            }
        } else {
            Context host = context;
            if (host instanceof WorkActivity) {
                WorkActivity activity = (WorkActivity) host;
                if (activity != null) {
                    activity.saveWork(action, saveExtra);
                }
            }
            Context followupHost = context;
            if (followupHost instanceof FollowupWorkActivity) {
                FollowupWorkActivity activity = (FollowupWorkActivity) followupHost;
                if (activity != null) {
                    activity.saveFollowupWork();
                }
            }
        }
    }

    void addAudioControls(final FormField2 field, LinearLayout layout) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(1);
        LinearLayout editControls = new LinearLayout(context);
        editControls.setOrientation(0);
        final Button playButton = new Button(context);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 14) {
            playButton.setAllCaps(true);
        }
        playButton.setBackgroundResource(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pending action and active field are set before the state is persisted, so
                // the click can be matched to its field when the form is restored.
                field.setPendingAction(FormFragment.this.playAction);
                field.setActionView(playButton);
                FormFragment.this.activeField = field;
                FormFragment.this.persistFieldState();
                MediaValue mediaValue = field.getFile();
                if (!TextUtils.isEmpty(mediaValue.getPath())) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    File file = new File(mediaValue.getPath());
                    Uri uri;
                    // From API 24 a plain file URI cannot be shared, so a FileProvider content URI
                    // is used. Flag 3 grants read and write URI permission.
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                        intent.addFlags(3);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, mediaValue.getMimeType());
                    if (intent.resolveActivity(FormFragment.this.context.getPackageManager()) != null) {
                        FormFragment.this.b3(intent);
                    } else {
                        Toast.makeText(FormFragment.this.context, "Oops! No app found to listen to audios.", 1).show();
                    }
                } else if (TextUtils.isEmpty(mediaValue.getPath()) && mediaValue.getUrl() != null) {
                    EffortUtils.initAnalytics(FormFragment.this.appContext);
                    EffortUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                    if (mediaValue.getUrl() != null) {
                        mediaValue.setPath(null);
                        // Toggle whether the media is queued for download
                        if (mediaValue.getDownloadQueued() == null) {
                            mediaValue.setDownloadQueued(Boolean.TRUE);
                        } else {
                            mediaValue.setDownloadQueued(!mediaValue.getDownloadQueued());
                        }
                        if (mediaValue.getDownloadQueued()) {
                            playButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.download_in_queue));
                        } else {
                            playButton.setText(FormFragment.this.context.getResources().getString(in.dorsanex.siemens.R.string.download));
                        }
                        FormFragment.this.attachmentStore.updateMedia(mediaValue);
                        // The media is recorded once per local id before downloads start.
                        if (!FormFragment.this.attachmentsByLocalId.containsKey(mediaValue.getLocalId())) {
                            FormFragment.this.attachmentsByLocalId.put(mediaValue.getLocalId(), mediaValue);
                        }
                        FormFragment.this.startDownloads();
                    }
                }
            }
        });
        playButton.setId(in.dorsanex.siemens.R.id.play_button);
        editControls.addView(playButton, buttonLayoutParams());
        final Button deleteButton = new Button(context);
        if (sdkInt >= 14) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(in.dorsanex.siemens.R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setPendingAction(FormFragment.this.deleteAction);
                field.setActionView(deleteButton);
                FormFragment.this.activeField = field;
                MediaValue mediaValue = field.getFile();
                String path = mediaValue.getPath();
                // The path is cleared from the field and the form rebuilt before the file is
                // removed, so the UI no longer points to it even when the file is kept.
                mediaValue.setPath(null);
                mediaValue.setUrl(null);
                FormFragment.this.rebuildForm(true, false, RefreshReason.FromNormal);
                // Only files in the app's own media directory are deleted
                if (!TextUtils.isEmpty(path) && path.startsWith(EffortUtils.getMediaDirectory())) {
                    // A file still referenced elsewhere is left on disk.
                    if (FormFragment.this.isFileReferenced(path)) {
                        return;
                    }
                    if (new File(path).delete()) {
                        Toast.makeText(FormFragment.this.context, "Deleted " + path, 0).show();
                    } else {
                        Toast.makeText(FormFragment.this.context, "Could not delete " + path, 1).show();
                    }
                }
            }
        });
        deleteButton.setId(in.dorsanex.siemens.R.id.delete_button);
        editControls.addView(deleteButton, buttonLayoutParams());
        editControls.setId(in.dorsanex.siemens.R.id.edit_controls_layout);
        container.addView(editControls, fieldLayoutParams);
        LinearLayout captureControls = new LinearLayout(context);
        captureControls.setOrientation(0);
        final Button captureButton = new Button(context);
        if (sdkInt >= 14) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(in.dorsanex.siemens.R.string.capture_audio_form);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks a capture as in progress before the capture activity starts. Request code
                // 22 is used for capture and 16 for pick.
                FormFragment.this.capturePending = true;
                field.setPendingAction(FormFragment.this.captureAction);
                field.setActionView(captureButton);
                FormFragment.this.activeField = field;
                FormFragment.this.captureMedia(22);
            }
        });
        captureButton.setId(in.dorsanex.siemens.R.id.capture_button);
        captureControls.addView(captureButton, buttonLayoutParams());
        final Button pickButton = new Button(context);
        if (sdkInt >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(in.dorsanex.siemens.R.string.pick_audio_form);
        pickButton.setBackgroundResource(0);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                field.setPendingAction(FormFragment.this.pickAction);
                field.setActionView(pickButton);
                FormFragment.this.activeField = field;
                FormFragment.this.pickMedia(16);
            }
        });
        captureControls.addView(pickButton, buttonLayoutParams());
        container.addView(captureControls, fieldLayoutParams);
        pickButton.setId(in.dorsanex.siemens.R.id.pick_button);
        layout.addView(container, fieldLayoutParams);
        field.setGroupLayout(container);
        // The capture button is stored as the field's view, so it is the view that focus and
        // validation see.
        field.setView(captureButton);
    }

    FormField2 findFieldById(Long id) {
        for (FormField2 field : fieldList) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId().equals(id)) {
                return field;
            }
        }
        return null;
    }

    public void saveForm(DatabaseWrapper db, boolean isDraft) {
        // A local id of 0 means the form has never been stored, so a new Form is created; any
        // other id must still exist locally or the save is abandoned.
        long formId = localFormId;
        Form form = formId != 0L ? formStore.findByLocalId(Long.valueOf(formId)) : new Form();
        if (form == null) {
            Toast.makeText(context, formName + " cannot be saved, as it no longer exists locally.", 1).show();
            return;
        }
        form.setFormSpecId(formSpecId);
        Boolean no = Boolean.FALSE;
        // The form is first stored as incomplete and unsynced, so if saving fails part way through
        // the field rows, the form is not left marked complete.
        form.setComplete(no);
        form.setSynced(no);
        form.setDeleted(no);
        // When keepModifiedTime is set, the server modified time is kept as the local one, so
        // merely opening and saving does not make the form look locally changed.
        if (form != null && form.getKeepModifiedTime() != null && form.getKeepModifiedTime()) {
            form.setLocalModifiedTime(form.getModifiedTime());
        } else {
            form.setLocalModifiedTime(new Date());
        }
        formStore.saveForm(form, false, null);
        // saveForm assigns the local id for a new form, and every field and media row below is
        // keyed by that id.
        localFormId = form.getLocalId();
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(db, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.log("Delete Fields from formFragment", String.valueOf(localFormId));
        // All stored fields of the form are deleted first and then rewritten, so a field that is
        // hidden by criteria this time simply has no row after the save.
        fieldsDao.deleteFormFields(db, localFormId, "form fields deletion before form save in formFragment");
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(db, "dbLoggingEnabled", "false", false);
        }
        for (FormField2 field : fieldList) {
            if (field.getGroupField().intValue() == 1) {
                // Group fields are saved row by row from the group map keyed by the group spec id;
                // the group field itself gets no row, so continue skips the single-field path
                // below.
                for (FormField2 groupField : (List<FormField2>) field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId())) {
                    FormField formField = new FormField();
                    formField.setSpecId(groupField.getSpecId());
                    formField.setSpecUniqueId(groupField.getSpecUniqueId());
                    formField.setFormId(localFormId);
                    formField.setLocalValue(groupField.getLocalValue());
                    formField.setRemoteValue(groupField.getRemoteValue());
                    formField.setGroupIndex(groupField.getGroupIndex());
                    // Type 7 fields hold a local entity id; the entity is marked saved so it stays
                    // linked to this form.
                    if (groupField.getType().intValue() == 7 && !TextUtils.isEmpty(groupField.getLocalValue())) {
                        Long entityId = Long.parseLong(groupField.getLocalValue());
                        dataProvider.setEntitySaved(db, entityId, true);
                    }
                    // Media of these types is kept only while it has a path or URL and the field
                    // is visible by criteria; otherwise its stored media row is removed.
                    if (groupField.getType().intValue() == 12 || groupField.getType().intValue() == 13
                            || groupField.getType().intValue() == 22 || groupField.getType().intValue() == 27) {
                        MediaValue mediaValue = groupField.getFile();
                        if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getPath()) || mediaValue.getUrl() != null)
                                && groupField.isItVisibleByCriteria()) {
                            groupField.getFile().setFormId(localFormId);
                            attachmentStore.saveMedia(db, groupField.getFile());
                        } else {
                            attachmentStore.deleteMedia(db, groupField.getSpecId(), groupField.getFormFieldId(), false);
                        }
                    }
                    if (groupField.isItVisibleByCriteria()) {
                        fieldsDao.saveField(db, formField);
                    }
                }
                continue;
            }
            FormField formField = new FormField();
            formField.setSpecId(field.getSpecId());
            formField.setSpecUniqueId(field.getSpecUniqueId());
            formField.setFormId(localFormId);
            formField.setLocalValue(field.getLocalValue());
            formField.setRemoteValue(field.getRemoteValue());
            if (field.getType().intValue() == 7 && !TextUtils.isEmpty(field.getLocalValue())) {
                Long entityId = Long.parseLong(field.getLocalValue());
                dataProvider.setEntitySaved(db, entityId, true);
            }
            // Type 33 is treated as media here but is not in the group-field list above.
            if (field.getType().intValue() == 12 || field.getType().intValue() == 22 || field.getType().intValue() == 27
                    || field.getType().intValue() == 13 || field.getType().intValue() == 33) {
                MediaValue mediaValue = field.getFile();
                if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getPath()) || mediaValue.getUrl() != null)
                        && field.isItVisibleByCriteria()) {
                    field.getFile().setFormId(localFormId);
                    attachmentStore.saveMedia(db, field.getFile());
                } else {
                    attachmentStore.deleteMedia(db, field.getSpecId(), field.getFormFieldId(), false);
                }
            }
            if (field.isItVisibleByCriteria()) {
                fieldsDao.saveField(db, formField);
            }
        }
        // The form is written a second time as complete once every field row exists, with the
        // field count taken from the stored rows.
        form.setComplete(Boolean.TRUE);
        form.setFieldCount(fieldsDao.countFields(localFormId));
        form.setDraft(isDraft);
        formStore.saveFormWithDb(db, form, false, null);
        form.setLocalModifiedTime(new Date());
        formStore.saveForm(form, false, null);
        onFormSaved(form);
        ((CustomerActivity) F0()).showSavedForm(localFormId);
    }
}
