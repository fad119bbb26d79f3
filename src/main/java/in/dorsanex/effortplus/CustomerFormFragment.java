package in.dorsanex.effortplus;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CustomerFormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    enum RefreshReason {
        FromOnActivityResult, FromSectionAdd,FromSectionDelete,FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    boolean customerSummaryActive;

    private boolean editMode;

    private boolean fromCustomer;

    private long formId2;

    private LocationsDao formStore;

    private FieldSpecDao categoryStore;

    private boolean fromWork;

    private VisibilityCriteriaStore visibilityCriteriaStoreByType;

    private boolean capturePending;

    private boolean autoFillToday;

    private Button actionButton;

    private TextView pendingWorkField;

    private TextView pendingWorkSync;

    private ArrayList<FormField2> fieldList;

    private ArrayList<FormField2> originalFields;

    View rootView;

    Context context;

    private FormRepository formStore2;

    private FormFieldGroupStore labelResolver;

    private FieldValueSpecDao optionStore;

    private int selectedIndex = -1;

    private CustomerTypeWiseConfigsDao calendarHelper;

    private Long employeeFilterId;

    int spinnerCount = 0;

    int dropdownCount = 0;

    private Long endFilterId;

    private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<Long, MediaValue>();

    private ArrayList<FormField2> sortedItems;

    private FormField2 lastItem;

    Handler handler;

    private ArrayList<FormField2> hiddenItems;

    FormField2 focusedItem;

    private View focusedView;

    private ArrayList<FormField2> pendingItems;

    private FormFileRepository attachmentStore4;

    Context appContext;

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void rebuildForm(boolean evaluateCriteria, boolean fillPlaceholders, RefreshReason reason) {
        // Counters and ordered lists are reset so that every rebuild starts from an empty state.
        capturePending = true;
        spinnerCount = 0;
        dropdownCount = 0;
        sortedItems.clear();
        hiddenItems.clear();

        if (editMode) {

            // Placeholder auto-fill reaches into section fields through the section map. Top-level
            // fields are filled directly.
            if (fillPlaceholders) {
                for (FormField2 formField2 : fieldList) {
                    if (formField2.getSectionType().intValue() == 1) {
                        List<FormField2> sectionFieldList = formField2.getSectionFieldsMap().get(formField2.getSectionId());
                        for (FormField2 sectionField : sectionFieldList) {
                            if (sectionField.needsAutoFill()) {
                                fillPlaceholders(sectionField);
                            }
                        }
                        continue;
                    }
                    if (formField2.needsAutoFill()) {
                        fillPlaceholders(formField2);
                    }
                }
            }
            recalculateValues();
            if (editMode) {
                if (fromWork || fromCustomer || autoFillToday) {
                    actionButton.setVisibility(View.VISIBLE);
                }
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.formLinearLayout);

        if (fillPlaceholders) {
            layout.removeAllViews();
        }

        if (customerSummaryActive || !editMode) {
            layout.removeAllViews();
        }

        // Plain field rendering runs only when endFilterId is non-zero and either no employee
        // filter is set or that employee has no visible configs. employeeFilterId and endFilterId
        // are boxed Longs, so a null in either one throws here when it is unboxed.
        if (endFilterId != 0 && (employeeFilterId == 0 || (employeeFilterId != 0 && !calendarHelper.hasVisibleConfigs(employeeFilterId)))) {
            showFieldsIn(layout);
        }

        for (FormField2 field : fieldList) {
            if (!field.isActive()) {
                field.setVisible(true);
                continue;
            }
            if (field.getReadOnly() != null && field.getReadOnly().intValue() == 0) {
                field.setEditable(true);
            }
            if (field.getShowInForm() != null && field.getShowInForm().intValue() == 0) {
                field.setVisible(true);
                continue;
            }

            // Section view fields have no display value of their own, so value stays null for
            // them.
            String value = field instanceof SectionViewField ? null : getDisplayValue(field);

            if (editMode) {

                // In edit mode, a section header is drawn only on a full build. On a criteria
                // refresh the existing section views are updated in place.
                if (field.getSectionType().intValue() == 1) {
                    if (!evaluateCriteria) {
                        addExpandAllSection(field, layout);
                    }

                    refreshSectionLayout(field, evaluateCriteria, fillPlaceholders, reason, false, layout);
                    continue;
                }

                // A field not visible when locked is skipped once the form is locked or submitted.
                // A null lock or submit flag counts as locked.
                if (!field.isVisibleWhenLocked()) {
                    Form f = formStore2.getForm(formId2);
                    if (f.isLocked() == null || f.isLocked() || f.isSubmitted() == null || f.isSubmitted()) {
                        field.setVisible(true);
                        continue;
                    }
                }

                if (field instanceof SectionViewField) {
                    continue;
                }

                if (field.getSectionType().intValue() == 1) {
                    if (!evaluateCriteria) {
                        addExpandAllSection(field, layout);
                    }
                    refreshSectionLayout(field, evaluateCriteria, fillPlaceholders, reason, false, layout);
                    continue;
                }

                // The first color criterion that resolves to a value wins. If none resolves, the
                // color view is cleared and the color code is set to null. resolvedValue must be a
                // hex color without the leading '#'.
                if (field.hasColorDependency() && !TextUtils.isEmpty(field.getColorFieldKey())) {
                    FormFieldColorDependencyCriteria criteria = null;
                    Iterator<FormFieldColorDependencyCriteria> iterator5 = field.getColorCriteria().iterator();
                    String resolvedValue = null;
                    while (iterator5.hasNext()) {
                        criteria = iterator5.next();
                        resolvedValue = AppUtils.resolveColorValue(field, criteria, fieldList, true, appContext);
                        View colorView = field.getColorView();

                        if (colorView != null && resolvedValue != null) {
                            colorView.setBackgroundColor(Color.parseColor("#" + resolvedValue));
                        } else if (colorView != null && resolvedValue == null) {
                            colorView.setBackgroundColor(0);
                        }

                        if (resolvedValue != null) {
                            break;
                        }
                    }
                    field.setColorCode(resolvedValue);
                }

                List<VisibilityCriteria> criteriaList = field.hasVisibilityCriteria() ? field.getVisibilityCriteria() : null;

                LinearLayout fragmentLayout = null;

                // On a refresh the field's existing container is reused. On a full build a new
                // vertical container is created and stored on the field.
                if (evaluateCriteria) {
                    fragmentLayout = (LinearLayout) field.getLayoutView();
                } else {
                    fragmentLayout = new LinearLayout(context);
                    fragmentLayout.setOrientation(LinearLayout.VERTICAL);
                }

                field.setLayoutView(fragmentLayout);

                // on a refresh, fields whose view does not depend on other values keep their current view
                if (evaluateCriteria && (field.getOptional() == null ? true : !field.getOptional().booleanValue())
                        && !field.hasVisibilityCriteria()
                        && !field.isCalculated()
                        && !(field.getRefreshFlag() != null && field.getRefreshFlag().intValue() == 1)
                        && !(field.getFieldType().intValue() == 14 && field.isCascading())
                        && !((field.getFieldType().intValue() == 12
                        || field.getFieldType().intValue() == 22
                        || field.getFieldType().intValue() == 27
                        || field.getFieldType().intValue() == 25
                        || field.getFieldType().intValue() == 13
                        || field.getFieldType().intValue() == 33
                        || field.getFieldType().intValue() == 17)
                        && (focusedItem != null && focusedItem.equals(field)))
                        && !(field.getFieldType().intValue() == 7
                        || field.getFieldType().intValue() == 15
                        || field.getFieldType().intValue() == 30
                        || field.getFieldType().intValue() == 32)) {
                    continue;
                }

                int visibility = 0;//visible

                if (field.hasVisibilityCriteria() && criteriaList != null && !criteriaList.isEmpty()) {
                    // Criteria are folded left to right, starting from the first criterion's
                    // conjunction. When that conjunction is 0 (OR), the fold starts at false.
                    // Otherwise it starts at true, as for AND. Each later criterion combines with
                    // the running result using its own conjunction.
                    boolean check1 = criteriaList.get(0).getConjunction().intValue() == 0 ? false : true;

                    for (VisibilityCriteria criteria : criteriaList) {
                        FormField2 dependent = findFieldByKey(criteria.getFieldKey());
                        String type = null;
                        // The key "SDCF23" is matched against the current customer's type id
                        // instead of a form field. This cast assumes the host activity is
                        // CustomerActivity; any other host throws ClassCastException.
                        if (criteria.getFieldKey().equals("SDCF23")) {
                            Customer customer = ((CustomerActivity) context).getCustomer();
                            if (customer != null && customer.getCustomerTypeId() != null) {
                                type = String.valueOf(customer.getCustomerTypeId().intValue());
                            }
                        }

                        // When requiresVisibleField is set and dependent is null,
                        // dependent.isVisible() throws. That happens only for "SDCF23", where type
                        // can be non-empty without a matching field.
                        if ((dependent != null || !TextUtils.isEmpty(type)) && (!criteria.requiresVisibleField() || dependent.isVisible())) {
                            boolean operatorMatch = AppUtils.isCriteriaMatched(dependent, criteria, type);

                            if (criteria.getConjunction().intValue() == 0) {
                                if (!(check1 || operatorMatch)) {
                                    check1 = false;
                                } else {
                                    check1 = true;
                                }
                            } else {
                                if (!(check1 && operatorMatch)) {
                                    check1 = false;
                                } else {
                                    check1 = true;
                                }
                            }
                        } else if (TextUtils.isEmpty(type) && criteria.getCondition().intValue() == 21) {
                            check1 = false;
                        }
                    }

                    if (check1) {
                        // When the criteria match, visibility takes the first criterion's action.
                        // The action code drives the branches below: 1 hides the field and clears
                        // its value, 2 makes it read-only, and 3 records the match on the field.
                        // getAction() is unboxed here, so a null action throws, even though the
                        // next line guards against null.
                        visibility = criteriaList.get(0).getAction();
                    } else {
                        visibility = 0;
                    }

                    int action = criteriaList != null && criteriaList.size() > 0 && criteriaList.get(0).getAction() != null ? criteriaList.get(0).getAction().intValue() : 0;

                    if (visibility == 1) {
                        // A hidden field loses its value, value id and media references, so a
                        // hidden answer is never kept or submitted. value is set to "" so the
                        // binders below render the field empty.
                        field.setValue(null);
                        field.setValueId(null);

                        MediaValue media = field.getMediaValue();
                        if (media != null) {
                            media.setLocalPath(null);
                            media.setFileName(null);
                            media.setRemoteUrl(null);
                            media.setMediaId(null);
                        }

                        field.setValueId(null);
                        field.setValue(null);
                        fragmentLayout.setVisibility(View.GONE);
                        field.setVisible(false);
                        value = "";
                    } else {
                        fragmentLayout.setVisibility(View.VISIBLE);
                        field.setVisible(true);
                    }

                    if (visibility == 2) {
                        field.setEditable(false);
                    } else {
                        field.setEditable(true);
                    }

                    if (action == 3) {
                        field.setCriteriaResult(check1);
                    }
                } else {
                    field.setVisible(true);
                    field.setEditable(true);
                    fragmentLayout.setVisibility(View.VISIBLE);
                }

                field.setVisibilityAction(visibility);

                if (!evaluateCriteria) {
                    // These types either draw their own label or show none, so a separate label
                    // view is not added for them.
                    if (field.getFieldType().intValue() != 10 && field.getFieldType().intValue() != 9 && field.getFieldType().intValue() != 1
                            && field.getFieldType().intValue() != 2 && field.getFieldType().intValue() != 16 && field.getFieldType().intValue() != 8
                            && field.getFieldType().intValue() != 18 && field.getFieldType().intValue() != 28 && field.getFieldType().intValue() != 29) {
                        createLabelView(context, field, fragmentLayout, true);
                    }
                } else {
                    // On a refresh only the label text is updated, so the required asterisk
                    // follows the current required and optional state. The label is set as text on
                    // a TextView or as a hint on a TextInputLayout.
                    if (field.getLabelView() != null && field.getFieldType().intValue() != 29) {
                        boolean isOptional = field.getOptional() == null ? false : field.getOptional().booleanValue();
                        View labelView = field.getLabelView();
                        if (field.getLabelView() instanceof TextView) {
                            ((TextView) labelView).setText(Html.fromHtml(
                                    "<b>" + field.getLabel() + (field.isRequired() && !isOptional ? "*" : "") + "</b>"));
                        } else if (labelView instanceof TextInputLayout) {
                            ((TextInputLayout) labelView).setHint(Html.fromHtml(
                                    "<b>" + field.getLabel() + (field.isRequired() && !isOptional ? "*" : "") + "</b>"));
                        }
                    }
                }

                // Each field type has an add step and an update step. The add step builds the
                // controls on a full build only. The update step binds the value and visibility on
                // every pass. getFieldType() is unboxed, so a null type throws.
                switch (field.getFieldType()) {
                    case 3:
                        if (!evaluateCriteria) {
                            addDatePickerButton(field, fragmentLayout);
                        }
                        updatePickButton(field, visibility, value);
                        break;

                    case 7:
                        if (!evaluateCriteria) {
                            addDateTimeButtons(field, fragmentLayout);
                        }
                        updateDateTimeButtons(field, visibility, value);
                        break;

                    case 5:
                        if (!evaluateCriteria) {
                            addSpinnerField(field, fragmentLayout);
                        }
                        bindPickListSpinner(field, visibility, value, 1);
                        break;

                    case 20:
                        if (!evaluateCriteria) {
                            addDropdownField(field, fragmentLayout);
                        }
                        bindTerritorySpinner(field, visibility, value, 1, false);
                        break;

                    case 6:
                        if (!evaluateCriteria) {
                            addChoiceField(field, fragmentLayout, 1);
                        }
                        updatePickButton3(field, visibility, value);
                        break;

                    case 24:
                        if (!evaluateCriteria) {
                            addSpinnerField2(field, fragmentLayout);
                        }
                        setupSpinnerField(field, visibility, value, 1, false);
                        break;

                    case 11:
                        if (!evaluateCriteria) {
                            addCustomerPicker(field, fragmentLayout);
                        }
                        setupCustomerButton(field, visibility, value);
                        break;

                    case 15:
                        if (!evaluateCriteria) {
                            addDateTimeField(field, fragmentLayout);
                        }
                        bindTimeButton(field, visibility, value);
                        break;

                    case 31:
                        if (!evaluateCriteria) {
                            addSpinnerFieldWithReset(field, fragmentLayout);
                        }
                        setupCustomerTypeSpinner(field, visibility, value, 1, false);
                        break;

                    case 19:
                        if (!evaluateCriteria) {
                            addItemButton(field, fragmentLayout);
                        }
                        updatePickButton2(field, visibility, value);
                        break;

                    case 4:
                        if (!evaluateCriteria) {
                            addLocationPicker(field, fragmentLayout);
                        }
                        updateLocationField(field, visibility, value, false);
                        break;

                    case 18:
                        if (!evaluateCriteria) {
                            addInlineLabelField(field, fragmentLayout);
                        }
                        updateInlineLabelField(field, visibility, value, false);
                        break;

                    case 25:
                        if (!evaluateCriteria) {
                            addEmployeePicker(field, fragmentLayout);
                        }
                        updateLookupButton(field, visibility, value);
                        break;

                    case 12:
                        if (!evaluateCriteria) {
                            addImageControls(field, fragmentLayout);
                        }
                        updateImageButtons(field, visibility);
                        break;

                    case 13:
                        if (!evaluateCriteria) {
                            addMediaControls(field, fragmentLayout);
                        }
                        updateMediaButtons(field, visibility);
                        break;

                    case 22:
                        if (!evaluateCriteria) {
                            addVideoControls(field, fragmentLayout);
                        }
                        bindVideoControls(field, visibility);
                        break;

                    case 27:
                        if (!evaluateCriteria) {
                            addSignatureControls(field, fragmentLayout);
                        }
                        bindSignatureControls(field, visibility);
                        break;

                    case 33:
                        if (!evaluateCriteria) {
                            addAttachmentControls(field, fragmentLayout);
                        }
                        updateFileButtons(field, visibility);
                        break;

                    case 14:
                        if (!evaluateCriteria) {
                            addMultiSelectField(field, fragmentLayout, 1, selectedIndex);
                        }
                        rebuildTagList(field, visibility, value, 1, selectedIndex);
                        break;

                    case 17:
                        if (!evaluateCriteria) {
                            addRangeField(field, fragmentLayout, 1, selectedIndex);
                        }
                        renderMultiSelectField(field, visibility, value, 1, selectedIndex);
                        break;

                    case 29:
                        if (!evaluateCriteria) {
                            addTitleRow(field, fragmentLayout);
                        }
                        break;

                    case 28:
                        // Type 28 draws nothing here and always resets its criteria result to
                        // false.
                        field.setCriteriaResult(Boolean.FALSE);
                        break;

                    case 32:
                        if (!evaluateCriteria) {
                            addCustomEntityPicker(field, fragmentLayout);
                        }
                        setupItemButton(field, visibility, value);
                        break;

                    case 30:
                        if (!evaluateCriteria) {
                            addEntityPicker(field, fragmentLayout, 1, selectedIndex);
                        }
                        updateFieldButton(field, visibility, value, 1, selectedIndex);
                        break;

                    default:
                        if (!evaluateCriteria) {
                            addFormField(field, fragmentLayout);
                        }
                        updateTextField(field, visibility, value);
                        break;
                }

                // Styling, attaching the view to the form and the first color pass happen only on
                // a full build, after the controls exist. On a refresh, color was already applied
                // above.
                if (!evaluateCriteria) {
                    AppUtils.applyFieldStyle(context.getApplicationContext(), field, fragmentLayout);
                }

                if (!evaluateCriteria) {
                    layout.addView(fragmentLayout);
                }

                if (!evaluateCriteria) {
                    if(field.hasColorDependency() && !TextUtils.isEmpty(field.getColorFieldKey())) {
                        FormFieldColorDependencyCriteria criteria = null;
                        Iterator<FormFieldColorDependencyCriteria> iterator5 = field.getColorCriteria().iterator();
                        String resolvedValue = null;
                        while (iterator5.hasNext()) {
                            criteria = iterator5.next();
                            resolvedValue = AppUtils.resolveColorValue(field, criteria, fieldList, true, appContext);
                            View colorView = field.getColorView();

                            if (colorView != null && resolvedValue != null) {
                                colorView.setBackgroundColor(Color.parseColor("#" + resolvedValue));
                            } else if (colorView != null && resolvedValue == null) {
                                colorView.setBackgroundColor(0);
                            }

                            if (resolvedValue != null) {
                                break;
                            }
                        }
                        field.setColorCode(resolvedValue);
                    }
                }

            } else {
                // The read-only view path follows. Sections are queued in pendingItems. A section
                // is shown only if one of its fields is in the employee's visible configs, or if
                // no employee config applies.
                updatePendingWorkViews(field);

                if (field instanceof SectionViewField) {
                    continue;
                }
                if (field.getSectionType().intValue() == 1) {
                    pendingItems.add(field);

                    boolean hiddenSections = true;
                    boolean matched = false;

                    List<FormField2> sectionFieldList = field.getSectionFieldsMap().get(field.getSectionId());

                    // The section shows a summary only when at least one active summary field has
                    // a value. Otherwise only its header is drawn.
                    for (int i = 0; i < sectionFieldList.size(); i++) {
                        if (sectionFieldList.get(i).isSummaryField() && getDisplayValue(sectionFieldList.get(i)) != null && sectionFieldList.get(i).isActive()) {
                            hiddenSections = false;
                            break;
                        } else {
                            hiddenSections = true;
                        }
                    }

                    for (int i = 0; i < sectionFieldList.size(); i++) {
                        if (employeeFilterId != 0 && calendarHelper.hasVisibleConfigs(employeeFilterId)) {
                            long order = calendarHelper.getVisibilityOrderByUniqueId(sectionFieldList.get(i).getUniqueId(), employeeFilterId);
                            if (order != 0) {
                                matched = true;
                                break;
                            } else {
                                matched = false;
                            }
                        } else {
                            matched = true;
                        }
                    }

                    if (matched) {

                        if (!editMode) {

                            if (!hiddenSections) {
                                renderSection(field, null, evaluateCriteria, fillPlaceholders, reason, false, true);
                            } else {
                                createSectionHeader(context, field, layout, false, editMode);
                            }
                        } else {
                            createSectionHeader(context, field, layout, false, editMode);
                        }

                        // firstSectionField is assigned here but never used.
                        FormField2 firstSectionField = sectionFieldList.get(0);

                        renderSection(field, null, evaluateCriteria, fillPlaceholders, reason, false, false);
                    }
                        continue;
                }
                MediaValue max;
                // Media, image, video, signature and file types are shown only when a stored file
                // exists, with a local path or a media id other than -1. Other types are shown
                // only when they have a value, except title type 29.
                if (field.getFieldType().intValue() == 12 || field.getFieldType().intValue() == 22 || field.getFieldType().intValue() == 27
                        || field.getFieldType().intValue() == 13 || field.getFieldType().intValue() == 33) {
                    max = attachmentStore4.findFormFileByFieldSpec(field.getFormId(), field.getFieldSpecId());

                    if (max == null || (TextUtils.isEmpty(max.getLocalPath()) && (max.getMediaId() == null || max.getMediaId().longValue() == -1L))) {
                        continue;
                    }
                } else {

                    if (TextUtils.isEmpty(value) && field.getFieldType().intValue() != 29) {
                        continue;
                    }

                    max = null;
                }

                // With employee configs, fields are gathered into sortedItems and drawn after the
                // loop in the order those configs give. Otherwise each field is drawn right away.
                if (employeeFilterId != 0 && calendarHelper.hasVisibleConfigs(employeeFilterId)) {
                    addSortedFields(field);
                } else {

                    renderField(field, layout, max, value);
                }
            }
        }

        // This second pass draws the config-ordered fields. It repeats the media-existence check
        // because the loop above only queued them.
        if (employeeFilterId != 0) {
            loadFieldValues();
            for (FormField2 field : sortedItems) {
                MediaValue mediaValue;

                String value = field instanceof SectionViewField ? null : getDisplayValue(field);

                if (field.getFieldType().intValue() == 12 || field.getFieldType().intValue() == 22 || field.getFieldType().intValue() == 27
                        || field.getFieldType().intValue() == 13 || field.getFieldType().intValue() == 33) {
                    mediaValue = attachmentStore4.findFormFileByFieldSpec(field.getFormId(), field.getFieldSpecId());

                    if (mediaValue == null || (TextUtils.isEmpty(mediaValue.getLocalPath()) && (mediaValue.getMediaId() == null || mediaValue.getMediaId().longValue() == -1L))) {
                        continue;
                    }
                } else {
                    mediaValue = null;
                }
                renderField(field, layout, mediaValue, value);
            }
        }

        // capturePending stays true for the whole rebuild and is cleared only after all views are
        // bound. Listeners can read it to ignore value changes caused by the rebuild itself.
        capturePending = false;

        if (editMode) {
            // Calculated values are computed again after the views exist. Focus goes back to the
            // last item only when that item is not editable.
            recalculateValues();
            if (focusedView != null && lastItem != null && lastItem.getInputView() != null) {
                if (!isEditableField(lastItem)) {
                    focusField(focusedView, lastItem);
                }
            }
        }

        pendingWorkField = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
        pendingWorkSync = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);

        if (pendingWorkSync != null) {
            // In view mode, when the form has unsaved changes and no purpose-4 location record has
            // been captured yet, the sync indicator is replaced by a waiting message.
            if (pendingWorkSync.getVisibility() == View.VISIBLE && !editMode && formStore2.isDirty(formId2)) {
                LocationRecord record = formStore.getLatestByPurposeAndForId(4, formId2);
                if (record == null || (record != null && record.isLocationCaptured() != null
                        && !record.isLocationCaptured())) {
                    if (pendingWorkSync.getVisibility() == View.VISIBLE) {
                        pendingWorkSync.setVisibility(View.GONE);
                        pendingWorkField.setVisibility(View.VISIBLE);
                        pendingWorkField.setText("");
                        pendingWorkField.setText(".Waiting for the location to be captured");
                    }
                }
            }
        }

        if (!editMode) {
            copyFieldBackgrounds(false);
        }

        // Backgrounds are copied with true on every pass. In view mode they are also copied with
        // false first.
        copyFieldBackgrounds(true);
    }

    @Override
    public boolean hasPendingWork() {
        boolean changed = false;
        int size = fieldList.size();

        for (int i = 0; i < size; ++i) {
            // Fields are compared by index with the snapshot taken in originalFields, so both
            // lists must have the same length and order. The first difference returns true, and
            // empty lists return false.
            if ((changed = isFieldChanged(originalFields.get(i), fieldList.get(i)))) {
                break;
            }
        }
        return changed;
    }

    void addExpandAllSection(final FormField2 field, LinearLayout layout) {

        LinearLayout sectionLinearLayout = new LinearLayout(context);
        sectionLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout whole = new LinearLayout(context);
        whole.setOrientation(LinearLayout.VERTICAL);
        LinearLayout title = new LinearLayout(context);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left) * 2;
        titleLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        titleLayoutParams.topMargin = 0;
        titleLayoutParams.bottomMargin = 0;

        titleLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        String heading = labelResolver.getSectionName(field.getSectionId());

        TextView sectionTitle = new TextView(context);
        sectionTitle.setText(heading);
        sectionTitle.setTextSize(20);
        sectionTitle.setTextColor(context.getResources().getColor(R.color.black_text));

        final ImageButton image = new ImageButton(context);
        image.setBackgroundColor(Color.TRANSPARENT);
        image.setPadding(0, 0, 0, 0);
        // A tap expands every field in this section and then rebuilds with criteria evaluation.
        // The 250 ms delay lets the loading dialog appear before the work starts. The Thread is
        // only used as a Runnable on the handler's thread and is never started.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog(getString(R.string.loading));
                handler.postDelayed(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<FormField2> sectionFieldList = field.getSectionFieldsMap().get(field.getSectionId());
                        for (FormField2 sectionField : sectionFieldList) {
                            sectionField.setCollapsed(false);
                        }


                        rebuildForm(true, false, RefreshReason.FromExpandCollapseAll);
                        dismissDialog();
                    }
                }), 250);

            }
        });
        image.setId(R.id.expand_all_button);

        createSectionHeader(context, field, title, true, editMode);

        title.addView(sectionTitle, titleLayoutParams);
        whole.addView(title);

        LinearLayout layoutSections = new LinearLayout(context);
        layoutSections.setOrientation(LinearLayout.VERTICAL);
        layoutSections.setId(R.id.sections_embedded_layout);
        whole.addView(layoutSections);

        whole.setBackgroundResource(R.color.whole_section_background);

        AppUtils.addSectionBackground(context, field, sectionLinearLayout);
        sectionLinearLayout.addView(whole);
        layout.addView(sectionLinearLayout, createViewLayoutParamsBottomTop());
        // The section's outer container replaces the field's layout view, so later refreshes find
        // the section here.
        field.setLayoutView(sectionLinearLayout);
    }
}
