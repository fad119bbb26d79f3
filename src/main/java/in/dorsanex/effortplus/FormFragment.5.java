package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.UniqueConfigurationDao;
import in.dorsanex.effortplus.dao.RichTextFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.WorkFieldsUniqueConfiguration;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Form screen that loads, recalculates, validates and saves a form's field values, and shows why a
 * saved form cannot sync yet.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    Context context;
    private HashMap<String, FormField2> fieldsByKey;
    private ArrayList<FormField2> fieldList;
    private TextView pendingWorkField;
    private long formId2;
    private long formSpecId;
    private String formName;
    Context appContext;
    private in.dorsanex.effortplus.dao.FormRepository formStore2;
    private SettingsStore settings;
    ArrayList<in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration> jobRecords;
    private in.dorsanex.effortplus.dao.FormFileRepository attachmentStore4;
    private in.dorsanex.effortplus.dao.FieldsDao attachmentStore;
    private in.dorsanex.effortplus.dao.FieldSpecDao categoryStore;
    ArrayList<in.dorsanex.effortplus.model.FieldSpec2> fieldValues;
    private SectionFieldStore entityLoader;
    private in.dorsanex.effortplus.dao.EntityDao choiceLookup;
    private long lastFieldId;
    private long lastUpdateTime;
    private Long selectedId;
    private Long uniqueConfigSpecId;
    private UniqueConfigurationDao choiceStore2;
    in.dorsanex.effortplus.dao.CustomerRepository customerStore;
    private SectionFieldDao fieldStore;
    private TextView pendingWorkSync;

    /**
     * Weight 1 makes views in a horizontal row share the leftover width equally instead of each
     * taking its natural width.
     */
    private LinearLayout.LayoutParams createWeightedLayoutParams() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_left),
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_top),
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_right),
                context.getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom));
        return layoutParams;
    }

    /**
     * Shows a "cannot sync" note when a customer (type 7) or dependent form (type 25) chosen in
     * any section is itself still waiting to sync.
     */
    private void showPendingWorkStatus(SectionViewField sectionViewField) {
        FormField2 fieldSpec;
        // Keys of the section map are section indexes; each value is that section's list of
        // fields.
        for (int sectionIndex : sectionViewField.getSectionFieldsMap().keySet()) {
            List<SectionViewField> sectionFieldList = (List) sectionViewField.getSectionFieldsMap().get(sectionIndex);
            for (int fieldIndex = 0; fieldIndex < sectionFieldList.size(); fieldIndex++) {
                fieldSpec = (FormField2) sectionFieldList.get(fieldIndex);
                if (fieldSpec.getType().intValue() == 7 && fieldSpec.getLocalValue() != null) {
                    // Type 7 stores the local customer id, so the customer's remote id is looked
                    // up before asking whether sync is pending.
                    Long localId = Long.parseLong(fieldSpec.getLocalValue());
                    Long customerId = customerStore.getCustomerById(localId).getRemoteId();
                    pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
                    pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
                    if (localId != null && formStore2.needsSync(customerId)) {
                        // The note is swapped in only while the sync view is still visible, so
                        // once replaced, later matches leave the first message in place.
                        if (pendingWorkSync.getVisibility() == View.VISIBLE) {
                            pendingWorkSync.setVisibility(View.GONE);
                            pendingWorkField.setVisibility(View.VISIBLE);
                            pendingWorkField.setText("");
                            pendingWorkField.setText(". Form cannot be synced as form belonged to customer is not yet synced ");
                        }
                    }
                } else if (fieldSpec.getType().intValue() == 25 && fieldSpec.getLocalValue() != null) {
                    // Type 25 stores the dependent form's id directly, so no lookup is needed
                    // before checking sync.
                    Long transIdValue = Long.parseLong(fieldSpec.getLocalValue());
                    pendingWorkField = ((Activity) context).findViewById(R.id.pendingWorkField);
                    pendingWorkSync = ((Activity) context).findViewById(R.id.pendingWorkSync);
                    if (transIdValue != null && formStore2.needsSync(transIdValue)) {
                        if (pendingWorkSync.getVisibility() == View.VISIBLE) {
                            pendingWorkSync.setVisibility(View.GONE);
                            pendingWorkField.setVisibility(View.VISIBLE);
                            pendingWorkField.setText("");
                            pendingWorkField.setText(". Dependant form has not yet synced");
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches only top-level fields; fields inside a group are not reached. Returns null when
     * nothing matches.
     */
    final FormField2 findFieldById(long fieldSpecId) {
        for (FormField2 field : fieldList) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId().longValue() == fieldSpecId) {
                return field;
            }
        }

        return null;
    }

    /**
     * Returns the local form id on success, or -1 when validation fails or the form no longer
     * exists locally.
     */
    private long saveForm(DatabaseWrapper wrapper, boolean isTemp, boolean isManual) {
        // Recalculate first so validation and the stored values use current computed results.
        recalculateValues();
        // Manual saves skip validation, so drafts with invalid or missing values can still be
        // stored.
        if (!isManual) {
            for (FormField2 fieldSpec : fieldList) {
                EffortApplication.ValidationResult result = validateField(fieldSpec, true, true);
                if (result == EffortApplication.ValidationResult.Invalid) {
                    return -1;
                }
            }
        }

        // A formId2 of 0 means the form was never saved, so a new form is built instead of loaded.
        in.dorsanex.effortplus.model.Form form = formId2 != 0 ? formStore2.getForm(this.formId2) : new in.dorsanex.effortplus.model.Form();

        if (form == null) {
            Toast.makeText(context, formName + " cannot be saved, as it no longer exists locally.",
                    Toast.LENGTH_LONG).show();
            return -1;
        }

        form.setFormSpecId(formSpecId);
        form.setDirty(false);
        form.setCached(false);
        form.setDraft(false);

        // A temporary form keeps its creation time as its modification time; any other form is
        // stamped with now.
        if (form != null && form.getTemporary() != null && form.getTemporary()) {
            form.setModificationTime(form.getCreationTime());
        } else {
            form.setModificationTime(new Date());
        }

        // Saved before fields are written so a new form gets the local id that every field row
        // below refers to.
        formStore2.saveForm(form, false, null);
        formId2 = form.getLocalId();
        // Database logging is turned on only around the field deletion when the customer-form log
        // setting is set, and turned off again afterwards.
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(wrapper, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.log("Delete fields from formFragment", String.valueOf(formId2));
        // All stored fields of the form are removed and rewritten below, so a field that is now
        // hidden is left with no stored row.
        attachmentStore.deleteFormFieldsIn(wrapper, formId2, "form fields before deletion on form save in formfragment");
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.writeSetting(wrapper, "dbLoggingEnabled", "false", false);
        }
        for (FormField2 fieldSpec : fieldList) {

            // Group fields hold their subfields in a map keyed by the group spec id; each subfield
            // is saved as its own row.
            if (fieldSpec.getIsGroupFieldSpec() == 1) {
                List<FormField2> sectionFieldList = (List<FormField2>) (List) fieldSpec.getGroupFieldsMap().get(fieldSpec.getFormFieldGroupSpecId());
                for (FormField2 subfieldSpec : sectionFieldList) {
                    in.dorsanex.effortplus.model.FormField formField = new in.dorsanex.effortplus.model.FormField();
                    formField.setFieldSpecId(subfieldSpec.getFieldSpecId());
                    formField.setFormSpecId(subfieldSpec.getFormSpecId());
                    formField.setLocalFormId(formId2);
                    formField.setLocalValue(subfieldSpec.getLocalValue());
                    formField.setRemoteValue(subfieldSpec.getRemoteValue());
                    formField.setGroupExpression(subfieldSpec.getGroupExpression());
                    // A customer chosen in a type 7 field is marked in use. An empty value is
                    // skipped so parseLong is never given "".
                    if (subfieldSpec.getType().intValue() == 7) {
                        if (!TextUtils.isEmpty(subfieldSpec.getLocalValue())) {
                            Long localID = Long.parseLong(subfieldSpec.getLocalValue());
                            customerStore.updateInUse(wrapper, localID, true);
                        }
                    }

                    // Media types keep a file row only when a local path or media id exists and
                    // the field is visible; otherwise any stored file for the field is deleted.
                    if (subfieldSpec.getType().intValue() == 12 || subfieldSpec.getType().intValue() == 13 || subfieldSpec.getType().intValue() == 22 || subfieldSpec.getType().intValue() == 27) {
                        in.dorsanex.effortplus.model.MediaValue mediaValue = subfieldSpec.getFile();
                        if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getLocalMediaPath()) || mediaValue.getMediaId() != null) && subfieldSpec.isItVisibleByCriteria()) {
                            subfieldSpec.getFile().setLocalFormId(formId2);
                            attachmentStore4.saveFormFile(wrapper, subfieldSpec.getFile());
                        } else {
                            this.attachmentStore4.deleteFormFile(wrapper, subfieldSpec.getFieldSpecId(), subfieldSpec.getFieldSpecUniqueId(), false);
                        }
                    }

                    // Hidden subfields are not written, so they lose the values deleted above.
                    if (subfieldSpec.isItVisibleByCriteria()) {
                        // Rich text (type 35) is also kept in its own store, keyed by the field's
                        // unique id. An existing value id is reused so that entry is updated
                        // rather than duplicated.
                        if (subfieldSpec.getType().intValue() == 35) {
                            in.dorsanex.effortplus.model.RichTextFormField richTextFormField = new in.dorsanex.effortplus.model.RichTextFormField();
                            RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(appContext);
                            if (formStore2.getRemoteId(subfieldSpec.getFieldSpecUniqueId()) != null) {
                                richTextFormField.setFormId(formStore2.getRemoteId(subfieldSpec.getFieldSpecUniqueId()));
                            }
                            if (richTextFieldStore.getRichTextValueId(subfieldSpec.getFieldSpecUniqueId(), subfieldSpec.getFieldSpecId()) != null) {
                                richTextFormField.setRichTextValueId(richTextFieldStore.getRichTextValueId(subfieldSpec.getFieldSpecUniqueId(), subfieldSpec.getFieldSpecId()));
                            }
                            richTextFormField.setFieldSpecId(subfieldSpec.getFieldSpecId());
                            richTextFormField.setFormSpecId(subfieldSpec.getFormSpecId());
                            richTextFormField.setLocalFormId(subfieldSpec.getFieldSpecUniqueId());
                            richTextFormField.setValue(subfieldSpec.getRemoteValue());
                            richTextFieldStore.save(wrapper, richTextFormField);
                        }
                        attachmentStore.saveFormField(wrapper, formField);
                    }
                }
            } else {
                // Top-level field: same rules as a group subfield, but no group expression is
                // stored.
                in.dorsanex.effortplus.model.FormField formField = new in.dorsanex.effortplus.model.FormField();
                formField.setFieldSpecId(fieldSpec.getFieldSpecId());
                formField.setFormSpecId(fieldSpec.getFormSpecId());
                formField.setLocalFormId(formId2);
                formField.setLocalValue(fieldSpec.getLocalValue());
                formField.setRemoteValue(fieldSpec.getRemoteValue());
                if (fieldSpec.getType().intValue() == 7) {
                    if (!TextUtils.isEmpty(fieldSpec.getLocalValue())) {
                        Long localID = Long.parseLong(fieldSpec.getLocalValue());
                        customerStore.updateInUse(wrapper, localID, true);
                    }
                }
                // Type 33 is handled as media here as well as 12, 13, 22 and 27.
                if (fieldSpec.getType().intValue() == 12 || fieldSpec.getType().intValue() == 22 || fieldSpec.getType().intValue() == 27 || fieldSpec.getType().intValue() == 13 || fieldSpec.getType().intValue() == 33) {
                    in.dorsanex.effortplus.model.MediaValue mediaValue = fieldSpec.getFile();
                    if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getLocalMediaPath()) || mediaValue.getMediaId() != null) && fieldSpec.isItVisibleByCriteria()) {
                        fieldSpec.getFile().setLocalFormId(formId2);
                        attachmentStore4.saveFormFile(wrapper, fieldSpec.getFile());
                    } else {
                        attachmentStore4.deleteFormFile(wrapper, fieldSpec.getFieldSpecId(), fieldSpec.getFieldSpecUniqueId(), false);
                    }
                }
                if (fieldSpec.isItVisibleByCriteria()) {
                    if (fieldSpec.getType().intValue() == 35) {
                        in.dorsanex.effortplus.model.RichTextFormField richTextFormField = new in.dorsanex.effortplus.model.RichTextFormField();
                        RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(appContext);
                        if (formStore2.getRemoteId(fieldSpec.getFieldSpecUniqueId()) != null) {
                            richTextFormField.setFormId(formStore2.getRemoteId(fieldSpec.getFieldSpecUniqueId()));
                        }
                        if (richTextFieldStore.getRichTextValueId(fieldSpec.getFieldSpecUniqueId(), fieldSpec.getFieldSpecId()) != null) {
                            richTextFormField.setRichTextValueId(richTextFieldStore.getRichTextValueId(fieldSpec.getFieldSpecUniqueId(), fieldSpec.getFieldSpecId()));
                        }
                        richTextFormField.setFieldSpecId(fieldSpec.getFieldSpecId());
                        richTextFormField.setFormSpecId(fieldSpec.getFormSpecId());
                        richTextFormField.setLocalFormId(fieldSpec.getFieldSpecUniqueId());
                        richTextFormField.setValue(fieldSpec.getRemoteValue());
                        richTextFieldStore.save(wrapper, richTextFormField);
                    }

                    attachmentStore.saveFormField(wrapper, formField);
                }
            }
        }
        // Marked dirty only after every field row is written, so sync does not pick up a form
        // whose fields are still incomplete.
        form.setDirty(true);
        form.setAssignedToId(attachmentStore.getRelatedEntityId(formId2));

        form.setTemporary(isTemp);
        // Written to the database with the temporary flag, then saved again with a fresh
        // modification time.
        formStore2.saveFormInDb(wrapper, form, false, null);
        form.setModificationTime(new Date());
        formStore2.saveForm(form, false, null);
        saveFormEntry(form);
        return formId2;
    }

    /**
     * Matches a field by selector in top-level fields and group subfields alike. The first match
     * wins, and null is returned when nothing matches.
     */
    private FormField2 findFieldByKey(String fieldUniqueId) {
        for (FormField2 field : fieldList) {
            if (field.getIsGroupFieldSpec() == 1) {
                List<FormField2> lstAllFields = (List<FormField2>) (List) field.getGroupFieldsMap().get(field.getFormFieldGroupSpecId());
                for (FormField2 fieldObject : lstAllFields) {
                    if (TextUtils.equals(fieldUniqueId, fieldObject.getSelector())) {
                        return fieldObject;
                    }
                }
            } else {
                if (TextUtils.equals(fieldUniqueId, field.getSelector())) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Saves through the shared database of the application's database manager.
     */
    private long saveFormForCurrentUser(boolean isTemp, boolean isManual) {
        return saveForm(DatabaseManager.getInstance(appContext).getSharedDatabase(), isTemp, isManual);
    }

    private void showBarcodeInstallDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Download Now",
                        new DialogInterface.OnClickListener() {
                            // Opens the store search for the scanner package so the user can
                            // install it.
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://search?q=pname:"
                                                + "com.google.zxing.client.android"));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private LinearLayout.LayoutParams createViewLayoutParams() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_left),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_top),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_right),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_bottom));
        return layoutParams;
    }

    /**
     * The intent is limited to one scanner package, so other apps cannot answer it. Request code 6
     * identifies the scan result when it comes back.
     */
    private void startBarcodeScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        // resolveActivity returns null when the scanner is not installed. The install dialog is
        // shown instead, so starting the scan never fails.
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            this.startActivityForResult(intent, 6);
        } else {
            showBarcodeInstallDialog("Need to Install Barcode Scanner", "To use the barcode scanner on "
                    + context.getResources().getString(R.string.app_name)
                    + " App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
        }
    }

    /**
     * Uses the top margin for the bottom edge too, so spacing above and below the view is equal.
     */
    private LinearLayout.LayoutParams createViewLayoutParamsBottomTop() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_left),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_top),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_right),
                context.getResources().getDimensionPixelSize(R.dimen.view_margin_top));
        return layoutParams;
    }

    /**
     * Type 14 stores an entity id, so the display name is used first, then the name, then the raw
     * id. Other types show the remote value. A null field gives null.
     */
    private String getFieldDisplayValue(FormField2 field) {
        if (field == null) {
            return null;
        } else if (field.getType().equals(14)) {
            // An empty value returns null before parseLong can be given "".
            if (TextUtils.isEmpty(field.getLocalValue())) {
                return null;
            }
            String displayName = choiceLookup.getDisplayNameById(Long.parseLong(field.getLocalValue()));
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
            String shortName = choiceLookup.getNameById(Long.parseLong(field.getLocalValue()));
            if (!TextUtils.isEmpty(shortName)) {
                return shortName;
            }
            return field.getLocalValue();
        } else {
            return field.getRemoteValue();
        }
    }

    private void bindRadioGroupListener(RadioGroup radioGroup, final FormField2 field) {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any radio choice can change computed fields, so values are recalculated on every
                // change.
                recalculateValues();
            }
        });

    }

    // Joins the configured fields' values, whitespace removed, as "id-value" pairs separated by "-"
    private String buildFormKey() {
        StringBuilder key = new StringBuilder();
        // Example: configs A and B with values "12 34" and "x" give "A-1234-B-x". Fields whose
        // value is empty or only whitespace add nothing, not even a separator, and no usable
        // values give "".
        ArrayList<WorkFieldsUniqueConfiguration> list = this.choiceStore2.getConfigurations(this.uniqueConfigSpecId);
        int valid = 0;
        for (int i = 0; i < list.size(); i++) {
            WorkFieldsUniqueConfiguration configuration = list.get(i);
            String displayValue = getFieldDisplayValue(this.fieldsByKey.get(configuration.getFormFieldUniqueId()));
            if (!TextUtils.isEmpty(displayValue)) {
                // All whitespace is removed, so values differing only in spacing give the same
                // key.
                String cleanValue = displayValue.replaceAll("\\s", "");
                if (!TextUtils.isEmpty(cleanValue)) {
                    if (valid > 0) {
                        key.append("-");
                    }
                    key.append(configuration.getFormFieldUniqueId()).append("-").append(cleanValue);
                    valid++;
                }
            }
        }
        return key.toString();
    }

    // Fills the field from the linked form field if one is configured, otherwise from the linked answer
    private void applySectionValue(FormField2 targetField) {
        // Only the first config whose target matches the field's unique id (ignoring case) is
        // used.
        in.dorsanex.effortplus.model.FieldSpec2 fieldValue = null;
        for (in.dorsanex.effortplus.model.FieldSpec2 field : fieldValues) {
            String key = targetField.getUniqueId();
            if (key != null && key.equalsIgnoreCase(field.getTargetFieldUniqueId())) {
                fieldValue = field;
                break;
            }
        }
        if (fieldValue == null) {
            return;
        }
        // A source field found in the form spec takes priority; the answer store is tried only
        // when none is found there.
        Long linkedSectionId = categoryStore.getIdByUniqueIdInForm(fieldValue.getSourceFieldUniqueId(), lastFieldId);
        if (linkedSectionId != null) {
            // A lastUpdateTime of 0 means there is no source record to copy from.
            if (lastUpdateTime != 0L && linkedSectionId != null) {
                in.dorsanex.effortplus.model.FormField matchedField = attachmentStore.findFieldBySpecId(lastUpdateTime, linkedSectionId);
                if (matchedField != null) {
                    copyFieldValue(targetField, matchedField, null);
                }
            }
            // Returns even when no value was copied, so the answer store is not tried once the
            // source is a form field.
            return;
        }
        Long referenceFieldSpecId = fieldStore.getFieldSpecIdByUniqueId(fieldValue.getSourceFieldUniqueId());
        if (lastUpdateTime != 0L && referenceFieldSpecId != null) {
            in.dorsanex.effortplus.model.Answer matchedInterval = entityLoader.findFieldBySpec(lastUpdateTime, referenceFieldSpecId);
            if (matchedInterval != null) {
                copyFieldValue(targetField, null, matchedInterval);
            }
        }
    }

    /**
     * Fills the field from the selected record's matching form field, using the first config whose
     * target matches (ignoring case).
     */
    private void applyRecordValue(FormField2 targetField) {
        in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration relation = null;
        for (in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration candidate : jobRecords) {
            String key = targetField.getUniqueId();
            if (key != null && key.equalsIgnoreCase(candidate.getTargetFieldUniqueId())) {
                relation = candidate;
                break;
            }
        }
        if (relation == null) {
            return;
        }
        Long referencedFormSpecId = categoryStore.getIdByUniqueIdInForm(relation.getSourceFieldUniqueId(), formStore2.getFormSpecIdByFormId(this.selectedId));
        // A selectedId of 0 means no record is selected, so nothing is copied.
        if (referencedFormSpecId != null && selectedId != 0L && referencedFormSpecId != null) {
            in.dorsanex.effortplus.model.FormField matchedField = attachmentStore.findFieldBySpecId(selectedId, referencedFormSpecId);
            if (matchedField != null) {
                copyFieldValue(targetField, matchedField, null);
            }
        }
    }

}
