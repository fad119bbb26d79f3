package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormFragment extends Fragment
        implements View.OnFocusChangeListener, in.dorsanex.effortplus.interfaces.TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        androidx.core.app.a_2.c_2 {

    private in.dorsanex.effortplus.dao.FormRepository formStore2;

    in.dorsanex.effortplus.dao.CustomerRepository customerStore;
    in.dorsanex.effortplus.dao.EmployeeDao employeeStore;
    private in.dorsanex.effortplus.dao.CustomerTypeDao customerTypeStore;
    Context context;
    Context appContext;
    private SettingsStore settings;
    private ArrayList<FormField2> sortedItems;
    private ArrayList<FormField2> hiddenItems;
    private boolean editMode;
    private boolean canEdit;
    private TerritoryDao attachmentStore;
    private in.dorsanex.effortplus.data.FormTypeDao optionStore;
    private in.dorsanex.effortplus.dao.EntityDao choiceLookup;
    private in.dorsanex.effortplus.dao.CustomEntityDao amountFormatter;
    private in.dorsanex.effortplus.dao.FormFileRepository attachmentStore4;
    private in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao calendarHelper;
    private Long employeeFilterId;
    private RefreshThread downloadThread;
    private long formId2;

    /**
     * The transfer restarts only when the session is active, a sync is due and this form has
     * pending media. It returns true when a restart happened.
     */
    public boolean restartFileTransfer() {
        boolean isNetworkAvailable = AppUtils.isNetworkConnected(appContext);
        boolean isExpiredMedia = false;
        if (AppUtils.isSessionActive(appContext) && AppUtils.isSyncDue(appContext, false)) {
            if (attachmentStore4.hasPendingMedia(appContext, formId2, isNetworkAvailable)) {
                isExpiredMedia = true;
            }
        }
        if (isExpiredMedia) {
            // Any earlier refresh thread is interrupted before being replaced, so at most one is
            // started by this fragment at a time. An interrupt failure is logged and does not stop
            // the restart.
            if (downloadThread != null) {
                try {
                    downloadThread.interrupt();
                } catch (SecurityException e) {
                    EffortApplication.logMessage("FormFragment", downloadThread.getId() + " security exception");
                } catch (Exception e) {
                    EffortApplication.logMessage("FormFragment", downloadThread.getId() + " exception");
                }
            }
            downloadThread = new RefreshThread();
            downloadThread.start();
            // The background transfer service is enqueued only if it is not already running, which
            // avoids duplicate starts.
            if (!AppUtils.isServiceRunning(appContext, "BackgroundFileTransferService")) {
                Intent intent = new Intent(appContext, BackgroundFileTransferService.class);
                BackgroundFileTransferService.enqueue(appContext, intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a horizontal row holding the label and a help icon, adds the row to the container,
     * and returns the label. In edit mode the label is bold HTML with the field text color. A "*"
     * is appended only when the caller asks for the mandatory mark, the field is required, and the
     * field is not read-only.
     */
    public TextView createLabelView(Context context, FormField2 item, LinearLayout fieldsContainingLayout, boolean fromtextviewformmandatory) {
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        labelParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);

        LinearLayout labelLl = new LinearLayout(context);
        labelLl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        labelLl.setOrientation(LinearLayout.HORIZONTAL);
        fieldsContainingLayout.addView(labelLl);


        TextView label = new TextView(context);
        ImageView showHelpText = new ImageView(context);
        showHelpText.setImageResource(R.drawable.show_help_text_icon);
        LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        label.setTextAppearance(context, android.R.style.TextAppearance_Small);
        // A null read-only flag counts as not read-only.
        Boolean readOnly = item.isReadOnly() == null ? false : item.isReadOnly();
        item.setLabelView(label);

        if (editMode) {
            label.setText(Html.fromHtml("<b>" + item.getLabel() +
                    ((fromtextviewformmandatory && item
                            .isRequired() && !readOnly)
                            ? "*"
                            : "") + "</b>"));
            label.setTextColor(item.getTextColor());
        } else {
            label.setText(item.getLabel() +
                    ((fromtextviewformmandatory && item
                            .isRequired() && !readOnly)
                            ? "*"
                            : ""));
            label.setTextColor(
                    context.getResources().getColor(R.color.form_view_label_color));
        }
        label.setId(R.id.label_for_view);
        labelLl.addView(label, labelParams);
        labelLl.addView(showHelpText, imageViewParams);
        String helpText = null;
        String text = null;
        // These are captured as final locals for use in the click listener.
        final Context context2 = context;
        in.dorsanex.effortplus.dao.FieldSpecExtraStore spec_extra = in.dorsanex.effortplus.dao.FieldSpecExtraStore.getInstance(context);
        helpText = spec_extra.getHelpText(item.getFieldSpecId());

        if (editMode){
            if(item.getType()==22){
                text = "Allowed file types (mp3, ogg, wav, m4a)";
            }
            if(item.getType()==27){
                text =  "Allowed file types (mp4, ogv, webm) Maxsize: "+ settings.getInt("pickVideoFileSizeRestriction",20)+"MB";
            }
            if(item.getType()==12){
                text =  "Allowed file types (jpg, jpeg, png, gif, svg)";
            }
            if(item.getType()==33){
                text = "Allowed file types(xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
            }
        }
        // File-type hints for types 22, 27, 12 and 33 are added only in edit mode and are appended
        // after any configured help text on a new line.
        if (text != null){
            if (helpText != null){
                helpText = spec_extra.getHelpText(item.getFieldSpecId()) + "\n" + text;
            }else {helpText = text;}

        }else if (spec_extra.getHelpText(item.getFieldSpecId()) != null){
               helpText = spec_extra.getHelpText(item.getFieldSpecId());
        }
        // The help icon is hidden when the final text is null, empty or only whitespace.
        if (TextUtils.isEmpty(helpText) || helpText.trim().isEmpty()){
            showHelpText.setVisibility(View.GONE);
        }else {
            showHelpText.setVisibility(View.VISIBLE);
        }
        final String message = helpText;

        showHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context2).setTitle("Info").setMessage(message).setPositiveButton("CLOSE",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }
        });
        return label;
    }
    void updatePickButton2(FormField2 item, int viewMode, String displayValue) {
        Button pickButton = (Button) (item.getView());
        ArrayList<in.dorsanex.effortplus.model.FormFilteringCriteria> criteriaList1 = new ArrayList<in.dorsanex.effortplus.model.FormFilteringCriteria>();
        ArrayList<in.dorsanex.effortplus.model.FormFilteringCriteria> criteriaList =	resolveRelatedDisplayValues(item, 1, null);
        String filerQulaifyingFormString =	formStore2.buildFilterQuery(criteriaList, null);
        List<String> filerQulaifyingFormStringList = formStore2.queryStrings(filerQulaifyingFormString);
        if(criteriaList!=null){
            // When criteria apply, the current value is kept only if it is among the qualifying
            // forms. Otherwise value, formatted value and display text are cleared, so the button
            // shows the pick prompt. Both branches apply the same rule for any list size. With
            // criteria null, nothing is cleared.
            if(filerQulaifyingFormStringList==null || filerQulaifyingFormStringList.size()>1 || filerQulaifyingFormStringList.size()<1){
                int formTypeIdIndex = AppUtils.indexOfValue(filerQulaifyingFormStringList, item.getValue());
                if(formTypeIdIndex == -1){
                    item.setValue(null);
                    item.setFormattedValue(null);
                    displayValue = "";
                }
            }else if(filerQulaifyingFormStringList!=null && filerQulaifyingFormStringList.size()==1){
                int formTypeIdIndex = AppUtils.indexOfValue(filerQulaifyingFormStringList, item.getValue());
                if(formTypeIdIndex == -1){
                    item.setValue(null);
                    item.setFormattedValue(null);
                    displayValue = "";
                }
            }
        }
        if (TextUtils.isEmpty(displayValue)) {
            pickButton.setText(
                    "Pick a " + settings.getHtmlString(
                            "label_form_singular",
                            "Form").toLowerCase());
        } else {
            pickButton.setText(displayValue);
        }
        // The button is disabled by any one of these: editable 0, view mode 2, disabled 1 or
        // enabled 0. A null flag never disables.
        if ((item.getEditable() != null && item.getEditable() == 0) || (viewMode == 2) || (item.getDisabled() != null && item.getDisabled() == 1) || (item.getEnabled() != null && item.getEnabled() == 0)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }

    }


    @Override
    public void saveLocationAction(Long workSpecId, Long formId, boolean skipInputValidation, boolean dispatchPending, boolean isSelfWork, long timeOfCapture, Long employeeId) {
        bindForm(workSpecId, formId, skipInputValidation, dispatchPending, isSelfWork, timeOfCapture, employeeId);
    }

    public void addFormItem(FormField2 formField2, in.dorsanex.effortplus.model.CustomerFieldConfig2 customerConfig) {
        // A visibility order of 0 keeps the field out of sortedItems. Unboxing throws if the
        // lookup returns null. The list is re-sorted on every add so it stays ordered by display
        // order.
        Long visibilityOrder = calendarHelper.getVisibilityOrderByFieldId(customerConfig.getCustomerFieldId(), employeeFilterId);
        formField2.setLabel(customerConfig.getFieldLabel());
        if (visibilityOrder != 0) {
            formField2.setDisplayOrder(visibilityOrder);
            sortedItems.add(formField2);
            Collections.sort(sortedItems, new ElementComparator());
        }
        // Fields go to hiddenItems only when there are no visible configs for the employee filter.
        // showFieldsIn renders only this list.
        if (!calendarHelper.hasVisibleConfigs(employeeFilterId)) {
            hiddenItems.add(formField2);
        }
    }

    /**
     * Orders fields ascending by display order, with ties kept as equal. Unboxing fails if a
     * display order is null.
     */
    class ElementComparator implements Comparator<FormField2> {

        @Override
        public int compare(FormField2 lhs, FormField2 rhs) {
            long position1 = lhs.getDisplayOrder();
            long position2 = rhs.getDisplayOrder();
            if (position1 > position2) {//first > second
                return 1;
            } else if (position1 < position2) {//second > first
                return -1;
            } else {
                return 0;
            }
        }
    }

    public void showFieldsIn(LinearLayout container) {
        loadFieldValues();


        for (FormField2 field : hiddenItems) {
            String value = getDisplayValue(field);
            renderField(field, container, null, value);
        }
    }

    public String getDisplayValue(FormField2 field) {
        try {
            // Reference types 7, 32, 15, 25 and 14 store an id in getValue() and resolve it to a
            // name. An empty value falls through to the fieldValue handling at the end.
            if (field.getType() == 7 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return customerStore.getCustomerName(
                        Long.parseLong(field.getValue()));
            } else if (field.getType() == 32 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return amountFormatter.getTitle(
                        Long.parseLong(field.getValue()));
            } else if (field.getType() == 15 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return employeeStore.getEmployeeFullName(
                        Long.parseLong(field.getValue()));
            } else if (field.getType() == 25 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return formStore2.getFormTitleById(Long
                        .parseLong(field.getValue()));
            } else if (field.getType() == 14 &&
                    !TextUtils.isEmpty(field.getValue())) {
                return choiceLookup.getChoiceText(Long.parseLong(field.getValue()));
            } else if (field.getType() == 17) {
                String value = field.getValue();
                String retVal = null;
                if (!TextUtils.isEmpty(value)) {
                    // Multi-choice values are comma-separated ids. Each is trimmed before parsing,
                    // so "3, 4" works, but an empty element such as "3,,4" throws and yields "".
                    String[] choiceIds = value.split(",");
                    List<String> values = new ArrayList<String>();
                    for (int i = 0; i < choiceIds.length; i++) {
                        choiceIds[i] = choiceIds[i].trim();
                        values.add(choiceLookup.getChoiceText(Long.parseLong(choiceIds[i])));
                    }
                    retVal = TextUtils.join(", ", values);
                }
                return retVal;
            }else if(field.getType() == 28) {
                return field.getFieldValue();
            }
            else if(field.getType() == 12 || field.getType() == 13){
                if(!TextUtils.isEmpty(field.getValue())){
                    return field.getValue();
                }
                return field.getFieldValue();
            }
            if (!TextUtils.isEmpty(field.getFieldValue())) {
                switch (field.getType()) {
                    case 3:
                        return AppUtils.getNumberFormat(context).format(
                                AppUtils.parseDecimal(field.getFieldValue()));
                    case 4:
                        return (Boolean.parseBoolean(field.getFieldValue())
                                ? "Yes"
                                : "No");

                    case 5:
                        return optionStore.getValueById(
                                Long.parseLong(field.getFieldValue()));

                    case 6:
                        String value = field.getFieldValue();
                        String retVal = null;
                        if (!TextUtils.isEmpty(value)) {
                            String[] optionIds = value.split(",");
                            List<String> values = new ArrayList<String>();
                            for (int i = 0; i < optionIds.length; i++) {
                                optionIds[i] = optionIds[i].trim();
                                values.add(optionStore.getValueById(
                                        Long.parseLong(optionIds[i])));
                            }
                            retVal = TextUtils.join(", ", values);
                        }
                        return retVal;

                    case 11:
                        String timeString = field.getFieldValue();
                        // Time values are read as fixed-position text: hour from characters 0-1
                        // and minute from 3-4, so "09:45" gives 9 and 45. A shorter string throws,
                        // and the RuntimeException handler below turns that into "".
                        int hour = Integer.parseInt(timeString.substring(0, 2));
                        int minute = Integer.parseInt(timeString.substring(3, 5));
                        return (AppUtils.getTimeFormat(
                                context).format(
                                AppUtils.createTime(hour, minute)));

                    case 16:
                        NumberFormat format=null;
                        String numberresultString = "";
                        int length = field.getPrecision();
                        numberresultString = AppUtils.formatFieldValue(field, length, field.getFieldValue());

                        in.dorsanex.effortplus.dao.FieldSpecExtraStore spec_extra = new in.dorsanex.effortplus.dao.FieldSpecExtraStore(appContext);
                        String currencySymbol = "";
                        Boolean isEnabled = spec_extra.isCommaSeparatorEnabled(field.getFieldSpecId());
                        // The type check repeats the case label and is always true here. Only
                        // isEnabled decides between the comma-formatted branch and the raw value.
                        // Unboxing isEnabled throws if the store returns null, and that is caught
                        // below as "".
                        if((field.getType() == 16) & isEnabled) {

                            currencySymbol = spec_extra.getCurrencySymbol(field.getFieldSpecId());
                            field.setFormattedValue(numberresultString);

                            Double fieldValueDouble = null;

                            try {
                                fieldValueDouble = Double.parseDouble(field.getFieldValue());
                            } catch (NumberFormatException e) {
                            }

                            if (fieldValueDouble != null) {

                                String e = "";
                                String fieldValue = Double.toString(Math.abs(fieldValueDouble));
                                int mid = fieldValue.indexOf('.');
                                // This counts the digits after the point in Double.toString of the
                                // absolute value, e.g. 12.5 gives "12.5", so mid=2 and the count
                                // is 1. For very large or very small values, toString switches to
                                // exponent form and the count includes the exponent text.
                                int numberOfDecimalDigits = fieldValue.length() - mid - 1;

                                format = NumberFormat.getInstance();
                                // NumberFormat.getInstance() uses the default locale, so both the
                                // grouping and the decimal separator follow it. The contains(".")
                                // test below assumes '.' is the decimal mark.
                                String fieldValueinCommaFormat =format.format(fieldValueDouble);

                                if (fieldValueinCommaFormat.contains(".")) {
                                    // The difference between the field precision and the digits
                                    // already shown becomes the trailing zero count. With
                                    // precision 3 and 12.5 the count is 3-1=2, so "12.5" gets two
                                    // zeros appended. When the shown digits already meet or exceed
                                    // the precision, nothing is added.
                                    numberOfDecimalDigits = length -numberOfDecimalDigits;
                                    if (numberOfDecimalDigits > 0) {
                                        e = spec_extra.zeroPad(numberOfDecimalDigits);
                                    }
                                    else {
                                        e = "";
                                    }
                                } else {

                                    // A value with no decimal part in the formatted text gets a
                                    // point plus precision zeros, e.g. 1200 with precision 2
                                    // becomes "1,200" + ".00" when zeroPad returns that many
                                    // zeros.
                                    e = "."+ spec_extra.zeroPad(length);
                                }

                                numberresultString = currencySymbol + fieldValueinCommaFormat + e;
                                return numberresultString;
                            }

                            // When comma formatting is on but the raw value is not a parseable
                            // double, an empty string is shown, not the raw text.
                            return "";

                        }

                        return field.getFieldValue();

                    case 24:

                        return customerTypeStore.getNameById(
                                Integer.parseInt(field.getFieldValue()));

                    case 30:
                        // This case reads getValue(), not getFieldValue(), even though it is
                        // reached only when fieldValue is non-empty.
                        String customerValue = field.getValue();
                        String value1 = null;
                        if (!TextUtils.isEmpty(customerValue)) {
                            String[] customerIds = customerValue.split(",");
                            List<String> customer = new ArrayList<String>();
                            for (int i = 0; i < customerIds.length; i++) {
                                customerIds[i] = customerIds[i].trim();
                                customer.add(customerStore.getCustomerName(Long.parseLong(customerIds[i])));
                            }
                            value1 = TextUtils.join(", ", customer);
                        }
                        return value1;

                    case 31:
                        return attachmentStore.getName(
                                Long.parseLong(field.getFieldValue()));

                    default:
                        return field.getFieldValue();
                }
            }
        } catch (RuntimeException e) {
            return "";
        }
        return field.getFieldValue();
    }
    void updateImageButtons(FormField2 item, int viewMode) {
        LinearLayout imageLayout = (LinearLayout) (item.getView());
        in.dorsanex.effortplus.model.MediaValue mediaValue = item.getMediaValue();

        LinearLayout editControls = (LinearLayout) imageLayout.findViewById(
                R.id.edit_controls_layout);
        Button viewButton = (Button) imageLayout.findViewById(
                R.id.view_button);
        Button deleteButton = (Button) imageLayout.findViewById(
                R.id.delete_button);
        Button captureButton = (Button) imageLayout.findViewById(
                R.id.capture_button);
        Button pickButton = (Button) imageLayout.findViewById(
                R.id.pick_button);
        viewButton.setEnabled(true);
        // Edit controls are shown only when there is a local file path or a server media id.
        if ((mediaValue == null) || (TextUtils.isEmpty(mediaValue.getLocalPath()) &&
                mediaValue.getMediaId() == null)) {
            editControls.setVisibility(View.GONE);
        } else {
            editControls.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mediaValue.getLocalPath())) {
                File file = new File(mediaValue.getLocalPath());
                // A local path whose file is gone is cleared, so the view button turns into a
                // download action.
                if (file.exists()) {
                    viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
                } else {
                    mediaValue.setLocalPath(null);
                    viewButton.setText(context.getResources().getString(R.string.download_image));
                }
            } else if (TextUtils.isEmpty(mediaValue.getLocalPath()) &&
                    mediaValue.getMediaId() != null) {
                viewButton.setText(context.getResources().getString(R.string.download_image));
                if (mediaValue.isDownloading() != null &&
                        mediaValue.isDownloading()) {
                    viewButton.setText(context.getResources().getString(R.string.downloading_image));
                }
            }
            // Delete is off for non-editable or protected fields and in view mode 2. Capture and
            // pick follow the same rule below.
            if ((item.getEditable() != null && item.getEditable() == 0) || isProtectedField(item) ||
                    viewMode == 2) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControls.setVisibility(View.VISIBLE);
        }
        if ((item.getEditable() != null && item.getEditable() == 0) || isProtectedField(item) ||
                (viewMode == 2)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            // A per-field gallery flag of 1 or 0 wins. When it is null, the pickFromGallary
            // setting decides, defaulting to allowed.
            if (item.getPickFromGallery() != null &&
                    item.getPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if (item.getPickFromGallery() != null &&
                    item.getPickFromGallery() == 0) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else if (!settings.getBoolean(
                    "pickFromGallary",
                    true)) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            }
        }
        viewButton.setTextColor(item.getTextColor());
        deleteButton.setTextColor(item.getTextColor());
        captureButton.setTextColor(item.getTextColor());
        pickButton.setTextColor(item.getTextColor());
    }
    void updateLocationField(FormField2 item, int viewMode, String fieldValue, boolean fromCancelAction){
        LinearLayout locationLayout = (LinearLayout) (item.getView());
        EditText locationEditText = (EditText) locationLayout
                .findViewById(R.id.pick_location_edittext);
        locationEditText.setText(fieldValue);
        // A cancel only restores the text; the hint and enabled state are left as they were.
        if(!fromCancelAction) {
            TextInputLayout til = (TextInputLayout) item.getInputLayout();
            Boolean readOnly = item.isReadOnly() == null ? false :
                    item.isReadOnly();
            String hint = "";
            if (editMode) {
                hint = AppUtils.getFieldHint(item);
                if (!TextUtils.isEmpty(hint))
                    hint = "(" + hint + ")";
                til.setHint(Html.fromHtml("<b>" + item.getLabel()
                        + ((editMode
                        && item.isRequired()
                        && !readOnly) ? "*" : "")
                        + "</b>"));
            } else {
                // editMode is false in this branch, so the "*" is never added in view mode.
                til.setHint(item.getLabel()
                        + ((editMode && item.isRequired()
                        && !readOnly) ? "*" : ""));

            }
            Button pickLocationButton = (Button) locationLayout
                    .findViewById(R.id.pick_location_button);
            if (readOnly
                    || (item.getEditable() != null && item.getEditable() == 0)
                    || (viewMode == 2)
                    || isProtectedField(item) ||
                    (item.getEnabled() != null && item.getEnabled() == 0)) {
                locationEditText.setEnabled(false);
                pickLocationButton.setEnabled(false);
                pickLocationButton.setTextColor(
                        context.getResources().getColor(R.color.grey));
            } else {
                locationEditText.setEnabled(true);
                pickLocationButton.setEnabled(true);
                pickLocationButton.setTextColor(item.getTextColor());
                locationEditText.setTextColor(item.getTextColor());
            }
        // This check sits inside the non-cancel path and runs last, so a disabled edit text flag
        // overrides the enabled state set above. Unboxing throws if the flag is null.
        if(item.getEditTextDisabled() == 1)
            locationEditText.setEnabled(false);
        }
    }

    @Override
    public Long createWorkAction(
            DatabaseWrapper dbInstance,
            boolean skipInputValidation,
            boolean dispatchPending)
    {return  saveFormForCurrentUser(skipInputValidation, dispatchPending);
    }
}
