package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFile;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer pickAction = 4;
    private ArrayList<FormField2> fieldList;
    EmployeeDao employeeStore;
    private WorksDao choiceStore3;
    private FormFileRepository attachmentStore4;
    Context context;
    Context appContext;
    private boolean editMode;
    FormField2 focusedItem;
    private ArrayList<String> choiceList;
    private boolean hasStoredChoices;
    private String placeholderText = "";
    private DownloadReceiver downloadReceiver;

    void updatePickButton(FormField2 field, int viewMode, String value) {

        Button button = (Button) field.getView();

        // An empty or null value shows the pick-date prompt.
        if (TextUtils.isEmpty(value)) {
            button.setText(R.string.pick_date);
        } else {
            button.setText(value);
        }

        // A null computed flag is treated as not computed.
        boolean isComputed = (field.getComputed() == null) ? false : field.getComputed();

        if (isComputed
                || (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }

        button.setTextColor(field.getColor());
    }

    @Override
    public void S1() {
        // The receiver is unregistered only if one was created, which keeps the call from running
        // on a null reference.
        super.S1();
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        }
    }

    void updateDateTimeButtons(FormField2 field, int viewMode, String value) {

        WorkSpecRepository workSpecRepository = WorkSpecRepository.getInstance(appContext);
        FormSpecDao formSpecStore = FormSpecDao.getInstance(appContext);

        LinearLayout layout = (LinearLayout) field.getView();

        Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
        Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);

        if (TextUtils.isEmpty(value)) {
            // End dates are auto-derived only for the ending-date skeleton field when no work
            // exists yet for this form. Every other empty field just shows the pick prompts.
            if (field.getSkeletonFormFieldSpecId() != null
                    && field.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.ENDING_DATE
            )
                    && (choiceStore3.getWorkByFormId(field.getLocalFormId()) == null)) {
                // Without a work spec there is no duration to add, so the else branch falls back
                // to the prompts.
                WorkSpec workSpec = workSpecRepository.findByFormSpecUniqueId(formSpecStore.getUniqueId(field.getFormSpecId()));
                if (workSpec != null) {
                    FormField2 timingField = findFieldById(EffortProvider.ColumnIds.START_SKELETON_ID);
                    // Without a start value nothing is shown or stored here, so the buttons keep
                    // whatever text they had.
                    if (timingField != null && timingField.getRemoteValue() != null) {
                        Date startDate = DateUtils2.parseDate(timingField.getRemoteValue());
                        // The end is the start plus the work spec's duration in hours
                        Date endingDate = new Date(startDate.getTime() + workSpec.getEndTimeDuration().longValue() * 3600000L);
                        SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                        dateButton.setText(displayDateFormat.format(endingDate));
                        timeButton.setText(displayTimeFormat.format(endingDate));
                        // The derived end time is written back as the remote value, so later reads
                        // and validation see it even though the user never picked it.
                        field.setRemoteValue(DateUtils2.formatDate(endingDate));
                    }
                } else {
                    String prompt;
                    prompt = context.getString(R.string.pick_date_text);
                    dateButton.setText(prompt);
                    prompt = context.getString(R.string.pick_time_text);
                    timeButton.setText(prompt);
                }
            } else {
                String prompt;
                prompt = context.getString(R.string.pick_date_text);
                dateButton.setText(prompt);
                prompt = context.getString(R.string.pick_time_text);
                timeButton.setText(prompt);
            }
        } else {
            // Even a filled-in ending date is recomputed from the start field when these
            // conditions hold, so a stored value is replaced by start plus duration.
            WorkSpec workSpec = workSpecRepository.findByFormSpecUniqueId(formSpecStore.getUniqueId(field.getFormSpecId()));
            if (field.getSkeletonFormFieldSpecId() != null && field.getSkeletonFormFieldSpecId().equals(
                    EffortProvider.ColumnIds.ENDING_DATE
            )
                    && (choiceStore3.getWorkByFormId(field.getLocalFormId()) == null)
                    && workSpec != null) {
                FormField2 timingField = findFieldById(EffortProvider.ColumnIds.START_SKELETON_ID);
                if (timingField != null && timingField.getRemoteValue() != null) {
                    Date startDate = DateUtils2.parseDate(timingField.getRemoteValue());
                    Date endingDate = new Date(startDate.getTime() + workSpec.getEndTimeDuration().longValue() * 3600000L);
                    SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                    dateButton.setText(displayDateFormat.format(endingDate));
                    timeButton.setText(displayTimeFormat.format(endingDate));
                    field.setRemoteValue(DateUtils2.formatDate(endingDate));
                } else {
                    // If the start field is missing or empty, the stored value is shown as it is.
                    Date date = DateUtils2.parseDate(value);
                    SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                    dateButton.setText(displayDateFormat.format(date));
                    timeButton.setText(displayTimeFormat.format(date));
                }
            } else {
                Date date = DateUtils2.parseDate(value);
                SimpleDateFormat displayDateFormat = AppUtils.getDateFormat(appContext);
                SimpleDateFormat displayTimeFormat = AppUtils.getTimeFormat(appContext);
                dateButton.setText(displayDateFormat.format(date));
                timeButton.setText(displayTimeFormat.format(date));
            }
        }

        // The buttons are disabled if any rule applies: the field is computed, not editable (0),
        // protected, shown in view mode 2, or marked as a non-editable autofill field. A null flag
        // counts as editable.
        boolean isComputed = (field.getComputed() == null) ? false : field.getComputed();
        if (isComputed
                || (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            timeButton.setEnabled(false);
            dateButton.setEnabled(false);
        } else {
            timeButton.setEnabled(true);
            dateButton.setEnabled(true);
        }

        // Only the time button is recoloured. The date button keeps its existing colour.
        timeButton.setTextColor(field.getColor());
    }

    void updateTextField(FormField2 field, int viewMode, String value) {
        boolean isComputed = (field.getComputed() == null) ? false : field.getComputed();

        TextInputLayout inputLabel = (TextInputLayout) field.getLabelView();
        if (editMode) {
            // In edit mode the label gets a parenthesised suffix when one exists. For example, a
            // suffix "kg" on "Weight" gives "Weight*(kg)" for a required field.
            String comparableValue = AppUtils.getLabelSuffix(field);
            if (TextUtils.isEmpty(comparableValue)) {
                comparableValue = "";
            } else {
                comparableValue = "(" + comparableValue + ")";
            }
            // Computed fields never show the required star, because the user cannot fill them in.
            inputLabel.setHint(field.getLabel() + ((editMode && field.getRequired()) && !isComputed ? "*" : "")
                    + (comparableValue)
            );
        } else {
            inputLabel.setHint(field.getLabel() + ((editMode && field.getRequired()) && !isComputed ? "*" : ""));
        }

        EditText edit = (EditText) field.getView();

        // Type 35 holds rich text
        if (field.getType().intValue() == 35) {
            // A null value leaves the rich-text box untouched rather than clearing it.
            if (value != null) {
                // Newlines are turned into <br> before HTML parsing, since HTML rendering would
                // otherwise collapse them.
                edit.setText(Html.fromHtml(value.replace("\n", "<br>")));
            }
        } else {
            edit.setText(value);
        }

        if (
                (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || isComputed
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            edit.setEnabled(false);
            // The sub-view, when present, is enabled or disabled together with the main edit box.
            if (field.getSubView() != null) {
                field.getSubView().setEnabled(false);
            }
        } else {
            edit.setEnabled(true);
            if (field.getSubView() != null) {
                field.getSubView().setEnabled(true);
            }
        }
        edit.setTextColor(field.getColor());
    }

    @Override
    public void stopTracking() {
        // Validation runs only when hosted by CustomEntityActivity. Any other host makes this a
        // no-op.
        if (context instanceof CustomEntityActivity) {
            // Values are recalculated before validation so computed fields are checked with their
            // current results.
            recalculateValues();
            StringBuilder buf = new StringBuilder();

            // i starts at 1 and numbers the warning lines, so i > 1 means at least one warning was
            // collected. num_errors counts hard errors inside group fields only.
            int i = 1, num_errors = 0;
            for (FormField2 item : fieldList) {
                // Group field specs are not validated themselves. Each member listed under its
                // group spec id is validated instead.
                if (item.getIsGroupFieldSpec() != null && item.getIsGroupFieldSpec() == 1) {
                    for (FormField2 groupItem : item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId())) {
                        if(validateField(groupItem, true, true) == EffortApplication.ValidationResult.Invalid) {
                            // Error type 2 is treated as a warning. It is collected into the
                            // message and does not block the save.
                            if(groupItem.getErrorType() != null && groupItem.getErrorType().intValue() == 2) {
                                if(!TextUtils.isEmpty(groupItem.getErrorMsg())) {
                                    buf.append(" * " + groupItem.getErrorMsg() + "\n");
                                    ++i;
                                }
                            } else {
                                // A hard error inside a group is counted so the loop can keep
                                // going. A hard error on a top-level field returns at once.
                                ++num_errors;
                            }
                        }
                    }
                } else {
                    if(validateField(item, true, true) == EffortApplication.ValidationResult.Invalid) {
                        if(item.getErrorType() != null && item.getErrorType().intValue() == 2) {
                            if(!TextUtils.isEmpty(item.getErrorMsg())) {
                                buf.append(i + "." + item.getErrorMsg() + "\n");
                                ++i;
                            }
                        } else {
                            // Returning here skips both the warning dialog and onFieldsValidated.
                            return;
                        }
                    }
                }
            }

            // The warning dialog appears only when there are warnings and no hard errors. With
            // neither, validation succeeds directly.
            if (num_errors == 0 && i > 1) {
                showWarningDialog(buf, 0, 3, false);
            } else {
                if (num_errors > 0) {
                    return;
                }
                ((CustomEntityActivity) context).onFieldsValidated();
            }
        }
    }

    void updateFileButtons(FormField2 field, int viewMode) {
        LinearLayout layout = (LinearLayout) field.getView();

        FormFile fileObj = attachmentStore4.findFormFileByFieldSpec(field.getFieldSpecId(), field.getLocalFormId());

        LinearLayout controlsLayout = (LinearLayout) layout.findViewById(R.id.edit_controls_layout);
        Button downloadButton = (Button) layout.findViewById(R.id.view_button);
        Button deleteButton = (Button) layout.findViewById(R.id.delete_button);
        Button pickButton = (Button) layout.findViewById(R.id.pick_button);

        // Controls are shown only if the file has a local path or a remote URL. Otherwise the
        // whole controls row is hidden.
        if (fileObj != null && (!TextUtils.isEmpty(fileObj.getLocalPath()) || fileObj.getRemoteUrl() != null)) {
            controlsLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(fileObj.getLocalPath())) {
                File file = new File(fileObj.getLocalPath());
                if (file.exists()) {
                    String prompt = context.getResources().getString(R.string.view_image_or_signature_form);
                    downloadButton.setText(prompt);
                } else {
                    // A local path whose file no longer exists is cleared on the in-memory object
                    // only. The button then offers a fresh download.
                    fileObj.setLocalPath(null);
                    downloadButton.setText(context.getResources().getString(R.string.download));
                }
            } else if (TextUtils.isEmpty(fileObj.getLocalPath())
                    && fileObj.getRemoteUrl() != null) {
                downloadButton.setText(context.getResources().getString(R.string.download));
                // While downloading, delete is hidden. With a known percentage the button shows
                // progress, and without one it shows the queued text.
                if (fileObj.getDownloading() != null && fileObj.getDownloading()) {
                    if (fileObj.getDownloadProgress() != null) {
                        downloadButton.setText(fileObj.getDownloadProgress() + "% downloaded..");
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        downloadButton.setText(context.getResources().getString(R.string.download_in_queue));
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }

            downloadButton.setEnabled(true);

            // Deleting follows the same lock rules as the other inputs, except there is no
            // computed check.
            if ((field.getEditable() != null && field.getEditable().intValue() == 0)
                    || isProtectedField(field)
                    || viewMode == 2
                    || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            controlsLayout.setVisibility(View.VISIBLE);
        } else {
            controlsLayout.setVisibility(View.GONE);
        }

        // Picking has its own rules. It is blocked by non-editable, view mode 2 or a remote field
        // (1), but not by the protected or autofill flags.
        if ((field.getEditable() != null && field.getEditable().intValue() == 0)
                || viewMode == 2
                || (field.getRemoteField() != null && field.getRemoteField().intValue() == 1)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
            if (field.getMediaPickFromGallery() != null && field.getMediaPickFromGallery().intValue() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            }
        }

        downloadButton.setTextColor(field.getColor());
        deleteButton.setTextColor(field.getColor());
        pickButton.setTextColor(field.getColor());

        // Re-attach the focused sub-view to the freshly looked-up button
        if(focusedItem != null) {
            if (field.equals(focusedItem) && focusedItem.getSubView() != null
                    && focusedItem.getSubViewId() != null) {
                // The sub-view id records which button had focus. Values 1, 2 and 4 map to view,
                // delete and pick.
                if (focusedItem.getSubViewId() == playAction) {
                    focusedItem.setSubView(downloadButton);
                    field.setSubView(downloadButton);
                } else if (focusedItem.getSubViewId() == deleteAction) {
                    focusedItem.setSubView(deleteButton);
                    field.setSubView(deleteButton);
                } else if (focusedItem.getSubViewId() == pickAction) {
                    focusedItem.setSubView(pickButton);
                    field.setSubView(pickButton);
                }
                // Focus is restored only after the sub-view points at the newly found button.
                focusCurrentField();
            }
        }

    }

    void updateLookupButton(FormField2 field, int viewMode, String value) {
        Button button = (Button) field.getView();

        // Visible employees come from the employee groups set on this field.
        List<Long> visibleEmpIds = employeeStore.getVisibleEmpIdsFor(field.getEmpGroupIdsForWorkFields());

        List<EmployeeFieldFilter> filters = loadLookupItems(field);

        boolean isComputed = field.getComputed() == null ? false : field.getComputed();
        boolean isDefaultField = field.getDefaultField() == null ? false : field.getDefaultField();

        // A single visible employee is picked automatically
        if(!isComputed && !isDefaultField) {
            if(visibleEmpIds != null) {
                if (visibleEmpIds.size() == 1 && TextUtils.isEmpty(value)) {
                    // The local value stores the employee's row id, not the employee id, written
                    // as a decimal string.
                    field.setLocalValue("" + employeeStore.getRowIdByEmpId(visibleEmpIds.get(0)));
                }
            }
        }

        // Each pass overwrites value, so only the last filter decides. A last filter with an empty
        // value blanks the button to the pick prompt. With no filters, the value passed in is
        // kept.
        for(EmployeeFieldFilter filter: filters) {
            if (filter != null && TextUtils.isEmpty(filter.getValue())) {
                value = null;
            } else {
                value = getDisplayValue(field);
            }
        }

        if(TextUtils.isEmpty(value)) {
            button.setText(getPickPrompt());
        } else if (hasStoredChoices && field.getSkeletonFormFieldSpecId() != null
                && !TextUtils.isEmpty(placeholderText)) {
            button.setText(placeholderText);
        } else {
            button.setText(value);
        }

        if (isComputed
                || (field.getEditable() != null && field.getEditable().intValue() == 0)
                || isProtectedField(field)
                || viewMode == 2
                || (field.getAutofillFieldEditable() != null && field.getAutofillFieldEditable().intValue() == 0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }
}
