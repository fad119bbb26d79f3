/*
 * Builds the search form for works and keeps it in step with user input. renderForm walks
 * formFields in order: in edit mode it builds or rebinds one input control per searchable field,
 * after evaluating each field's visibility criteria against other fields. Otherwise it lists
 * non-empty values read-only, with image thumbnails and media status buttons. It then appends two
 * fixed filter spinners and sets the section tab buttons. refreshWithDelay reruns renderForm in
 * rebind mode behind a loading dialog, and the remaining helpers route remarks to workflow actions
 * and colour fields by validation result.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own listener for focus, time, date, tab, click and permission callbacks, so
 * those callbacks share the field state declared below with renderForm.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity
        implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private AutoFillMappingStore formStore;
    private TabLayout tabLayout;
    private WorkSpecRepository currentForm;
    LinearLayout.LayoutParams buttonLayoutParams;
    private SettingsStore preferences;
    private WorkFlowStatusDao fieldDataCache;
    private EntityDao dateTimeFormatter;
    private DataSourceRequestParamDao actionParamStore;
    private FormFileRepository projectRepo;
    private DataSourceResponseMappingDao attachmentHolder;
    Set<Long> selectedIds = new HashSet<>();
    // Reset to 0 at the start of every renderForm call.
    int countryLoadCount = 0;
    String actionableFilter;

    CustomerTypeDao codeLabelResolver;
    private boolean editMode;
    private String formSpecKey;

    // True while renderForm runs. The first collectFieldValues call sees it true; it is cleared
    // just before the closing collectFieldValues call.
    private boolean capturePending;
    private long actionSpecId;
    private Button cancelButton, actionButton, approveButton;
    private LinearLayout approveLayout;
    boolean autoAdvance = true;
    // Stays -1 unless changed elsewhere; passed unchanged to the entity picker add and refresh
    // calls for type 14 fields.
    private int selectedIndex = -1;
    private boolean isFirstLoad;
    private boolean extraFieldsEnabled;
    private boolean hasFieldMappingCriteriaEnabled;

    // Set to -1 after each delayed refresh completes.
    int mode;
    boolean focusRequiredFields;
    boolean visibilityToggle;

    Context context;
    // Its size decides whether the tab strip and the two navigation buttons are shown; a null list
    // or one section hides them.
    private List<TabItem> formSectionList;
    // Reset to 0 at the start of every renderForm call.
    int currentSectionIndex = 0;
    // Labels for the two synthetic filter fields that renderForm appends after the form fields.
    // They are static, so a change affects every instance.
    public static String incompleteWorksLabel = "Get incomplete works", actionableWorksLabel = "Get actionable works";
    private Integer defaultGroupId = 2;
    Handler handler;
    private ProgressDialog progressDialog;

    private View formView;
    // Iteration order here is the order in which field rows are appended to the form layout.
    private ArrayList<FormField2> formFields;
    // validateWork passes true as the third checkValidity argument only when this is
    // AfterSaveButtonClick.
    SaveTiming saveTiming;
    // During a refresh, a field of type 12, 13 or 17 is rebound only when it equals this field.
    FormField2 activeField;
    private LoaderThread loaderThread;
    // Recreated as a new required type 4 field on every renderForm call, so older instances are
    // dropped.
    FormField2 actionableWork;
    private FormField2 incompleteWork;

    // Compared by validateWork to choose the validation timing flag.
    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    // createdNew selects rebind mode: each field's existing layout is reused, no new controls are
    // added, and only fields that may have changed are rebound. wait clears the form layout first
    // and, in edit mode, pushes default field values into their dependents. source is accepted but
    // not read in this method.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void renderForm(boolean createdNew, boolean wait, RefreshSource source, boolean showRequiredFieldMessage) {

        capturePending = true;
        currentSectionIndex = 0;
        countryLoadCount = 0;
        long start = 0;

        // The start timestamp is overwritten per field and again near the end; nothing shown reads
        // it.
        if (autoAdvance) start = System.currentTimeMillis();

        // Default fields, including each field inside every section instance, push their values
        // into dependent fields before current values are collected. This happens only when wait
        // is set.
        if (editMode) {
            if (wait) {
                for (FormField2 field : formFields) {
                    if (field instanceof SectionViewField) {
                        SectionViewField sectionViewField = (SectionViewField) field;
                        for (int sectionInstanceId : sectionViewField.getInstanceFieldsMap().keySet()) {
                            for (SectionViewField sectionField : sectionViewField.getInstanceFieldsMap().get(sectionInstanceId)) {
                                if (sectionField.getDefaultField()) {
                                    updateDependentValues(sectionField);
                                }
                            }
                        }
                    } else {
                        if (field.getDefaultField()) {
                            updateDependentValues(field);
                        }
                    }

                }
            }
            collectFieldValues(showRequiredFieldMessage);
            // The approve button is always hidden while editing.
            approveButton.setVisibility(View.GONE);

        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.formLinearLayout);
        // Without wait, the old views stay in place. That suits rebind mode, where existing
        // layouts are reused rather than re-added.
        if (wait) {
            layout.removeAllViews();
        }

        for (FormField2 field : formFields) {

            start = System.currentTimeMillis();

            // A null editable or visible flag counts as "not 0". Only an explicit 0 takes these
            // branches.
            if ((field.getEditable() != null) && (field.getEditable() == 0)) {
                field.setItEnabledByCriteria(true);
            }

            // A field whose visible flag is 0 is marked visible by criteria but gets no view at
            // all.
            if ((field.getVisible() != null) && (field.getVisible() == 0)) {
                field.setItVisibleByCriteria(true);
            } else {

                // Only searchable fields are rendered; the final else marks non-searchable fields
                // visible without drawing them.
                if ((field.getSearchableField() != null) && (field.getSearchableField())) {

                    // While tabs are shown, a field is skipped unless AppUtils.pageMatches accepts
                    // its page id against the page id of the selected tab's TabItem.
                    if (tabLayout.getVisibility() == View.VISIBLE && tabLayout.getTabCount() > 0) {
                        TabItem tabItem = (TabItem) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
                        boolean isValid = AppUtils.pageMatches(field.getPageId(), tabItem.getPageId());
                        if (!isValid) continue;
                    }

                    // Section fields get no display value and are skipped in both modes. Only
                    // their per-instance fields take part, through the default-value pass above.
                    final boolean isSectionField = field instanceof SectionViewField;

                    String value = null;
                    if (!isSectionField) {
                        value = formatDisplayValue(field);
                    }

                    if (editMode) {
                        if (isSectionField) continue;

                        // criterias is left null unless the field declares a dependency on other
                        // fields, which also sends the field down the no-criteria branch below.
                        List<VisibilityCriteria> criterias = (!field.isVisibilityDependsOnOtherFields()) ? null : field.getVisibilityCriterias();

                        LinearLayout fieldLayout;
                        // In rebind mode the layout stored on the field by an earlier build is
                        // reused. Otherwise a fresh vertical layout is made, and setLayout keeps
                        // it for the next refresh.
                        if (createdNew) {
                            fieldLayout = (LinearLayout) field.getLayout();
                        } else {
                            fieldLayout = new LinearLayout(this);
                            fieldLayout.setOrientation(LinearLayout.VERTICAL);
                        }

                        field.setLayout(fieldLayout);

                        if (createdNew) {
                            // On a refresh only fields that may have changed are rebound
                            boolean forceRefresh = field.getForceRefresh() != null && field.getForceRefresh();
                            // A field is rebound when it is force-refreshed, has visibility
                            // criteria, is a filtered type 14, is the active field of type 12, 13
                            // or 17, or is type 7. For example, a plain type 3 field with no
                            // criteria keeps its current control untouched.
                            boolean isFilteredEntity = field.getType() == 14 && field.isFilteringDependsOnOtherFields();
                            boolean isActiveField = (field.getType() == 12 || field.getType() == 13 || field.getType() == 17)
                                    && activeField != null && activeField.equals(field);
                            if (!forceRefresh && !field.isVisibilityDependsOnOtherFields() && !isFilteredEntity && !isActiveField
                                    && field.getType() != 7) {
                                continue;
                            }
                        }

                        // Visibility type 1 hides the field, 2 disables it
                        int visibilityType;
                        if (field.isVisibilityDependsOnOtherFields() && criterias != null && !criterias.isEmpty()) {
                            // Conjunction 0 combines the criteria with OR, any other value with AND
                            boolean criteriaPassed = criterias.get(0).getConjunction() != 0;
                            for (VisibilityCriteria criteria : criterias) {
                                // A criterion whose target field is not found is skipped, like one
                                // whose target is hidden while ignoreHiddenFields is set.
                                FormField2 criteriaField = findFieldByLabel(criteria.getTargetFieldExpression(), null);
                                if (criteriaField != null) {
                                    if (criteria.isIgnoreHiddenFields() && !criteriaField.isItVisibleByCriteria()) {
                                        continue;
                                    }
                                    boolean check = AppUtils.criteriaSatisfied(criteriaField, criteria);
                                    if (criteria.getConjunction() == 0) {
                                        criteriaPassed = criteriaPassed || check;
                                    } else {
                                        criteriaPassed = criteriaPassed && check;
                                    }
                                }
                            }
                            // Only the first criterion's visibility type is used. A failed
                            // combination yields 0, which leaves the field shown and enabled.
                            if (criteriaPassed) {
                                visibilityType = criterias.get(0).getVisibilityType();
                            } else {
                                visibilityType = 0;
                            }
                            // Hiding wipes the local and remote value and every file attribute.
                            // value becomes "", so the bind call below also receives an empty
                            // value.
                            if (visibilityType == 1) {
                                field.setRemoteValue(null);
                                field.setLocalValue(null);
                                MediaValue file = field.getFile();
                                if (file != null) {
                                    file.setPath(null);
                                    file.setRemoteMediaId(null);
                                    file.setStatus(null);
                                    file.setUploadUrl(null);
                                }
                                field.setLocalValue(null);
                                field.setRemoteValue(null);
                                fieldLayout.setVisibility(View.GONE);
                                field.setItVisibleByCriteria(false);
                                value = "";
                            } else {
                                fieldLayout.setVisibility(View.VISIBLE);
                                field.setItVisibleByCriteria(true);
                            }
                            if (visibilityType == 2) {
                                field.setItEnabledByCriteria(false);
                            } else {
                                field.setItEnabledByCriteria(true);
                            }
                        } else {
                            // Fields without criteria are always shown and enabled.
                            field.setItVisibleByCriteria(true);
                            field.setItEnabledByCriteria(true);
                            fieldLayout.setVisibility(View.VISIBLE);
                            visibilityType = 0;
                        }

                        // A label row is added only when building new controls, and never for
                        // types 10, 9, 1, 28, 2, 16 and 8.
                        if (!createdNew && field.getType() != 10 && field.getType() != 9 && field.getType() != 1 && field.getType() != 28
                                && field.getType() != 2 && field.getType() != 16 && field.getType() != 8)
                            addLabelView(this, field, fieldLayout, true);


                        // Every case has the same two steps. When building, it first adds the
                        // control to fieldLayout, then it always binds the control from
                        // visibilityType and value. A refresh therefore only rebinds. Types not
                        // listed take the text field path.
                        switch (field.getType()) {
                            case 3:
                                if (!createdNew) addDatePickerButton(field, fieldLayout);
                                bindDateField(field, visibilityType, value);
                                break;
                            case 4:
                                if (!createdNew) addSpinnerToContainer(field, fieldLayout);
                                setupYesNoSpinner(field, visibilityType, value);
                                break;
                            case 5:
                                if (!createdNew) addSpinnerToLayout(field, fieldLayout);
                                populateSpinner(field, visibilityType, value, 1);
                                break;
                            case 6:
                                if (!createdNew) addMultiSelectButton(field, fieldLayout, 1);
                                updatePickerButton(field, visibilityType, value);
                                break;
                            case 7:
                                if (!createdNew) addCustomerPickerButton(field, fieldLayout);
                                bindCustomerPicker(field, visibilityType, value);
                                break;
                            case 11:
                                if (!createdNew) addEmployeePicker(field, fieldLayout);
                                bindEmployeeField(field, visibilityType, value);
                                break;
                            case 12:
                                if (!createdNew) addImageControls(field, fieldLayout);
                                refreshImageControls(field, visibilityType);
                                break;
                            case 13:
                                if (!createdNew) addImageControls2(field, fieldLayout);
                                updateFieldButtons(field, visibilityType);
                                break;
                            case 14:
                                if (!createdNew) addEntityPicker(field, fieldLayout, 1, selectedIndex);
                                refreshLookupButton(field, visibilityType, value, 1, selectedIndex);
                                break;
                            case 15:
                                if (!createdNew) addDateTimeButton(field, fieldLayout);
                                setupButtonField(field, visibilityType, value);
                                break;
                            case 17:
                                if (!createdNew) addMultiListPicker(field, fieldLayout);
                                renderSelectedValues(field, visibilityType, value);
                                break;
                            case 18:
                                if (!createdNew) addLocationPicker(field, fieldLayout);
                                refreshLocationPicker(field, visibilityType, value);
                                break;
                            case 19:
                                if (!createdNew) addDateTimeField(field, fieldLayout);
                                bindDateTimeFields(field, visibilityType, value);
                                break;
                            case 20:
                                if (!createdNew) addSpinnerField(field, fieldLayout);
                                populateCountrySpinner(field, visibilityType, value, 1);
                                break;
                            case 24:
                                if (!createdNew) addSpinnerRow(field, fieldLayout);
                                bindCustomerTypeSpinner(field, visibilityType, value, 1);
                                break;
                            case 25:
                                if (!createdNew) addFormPicker(field, fieldLayout);
                                refreshFormButton(field, visibilityType, value);
                                break;
                            default:
                                if (!createdNew) addTextField(field, fieldLayout);
                                bindTextField(field, visibilityType, value);
                                break;
                        }

                        // decorateField runs only on a fresh build and is skipped for types 25,
                        // 17, 12, 13, 6 and 18.
                        if (!createdNew && field.getType() != 25 && field.getType() != 17 && field.getType() != 12 && field.getType() != 13
                                && field.getType() != 6 && field.getType() != 18) {
                            AppUtils.decorateField(this, field, fieldLayout);
                        }
                        // In rebind mode the reused layout is already attached, so adding it again
                        // is avoided.
                        if (!createdNew) layout.addView(fieldLayout);
                    } else {
                        // Read-only listing: each field contributes a label followed by its value
                        // views, added straight to the form layout.
                        if (isSectionField) continue;

                        MediaValue file = null;
                        // Non-media fields with an empty value are omitted. Media fields look up
                        // their stored file by field spec id and local form id. They are omitted
                        // when no file exists, or when it has no local path and its remote id is
                        // null or -1.
                        if (field.getType() != 12 && field.getType() != 13) {
                            if (TextUtils.isEmpty(value)) continue;
                        } else {
                            file = projectRepo.findFormFileByFieldSpec(field.getFieldSpecId(), field.getLocalFormId());
                            if (file == null || (TextUtils.isEmpty(file.getPath()) &&
                                    ((file.getRemoteMediaId() == null) || (file.getRemoteMediaId() == -1L)))) {
                                continue;
                            }
                        }

                        // The returned title view is passed to bindLinkClick so value views can
                        // link through it.
                        TextView titleView = addLabelView(this, field, layout, false);
                        int fieldType = field.getType();
                        final MediaValue finalMedia = file;

                        boolean isMediaField = fieldType == 12 || fieldType == 13;
                        if (isMediaField) {
                            // A thumbnail appears only when a local path exists. A remote-only
                            // file shows just the status button below.
                            if (!TextUtils.isEmpty(file.getPath())) {
                                final ImageView imageView = new ImageView(this);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                imageView.setAdjustViewBounds(true);
                                imageView.setImageBitmap(AppUtils.loadBitmap(file.getPath(), this));
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppUtils.trackEvent("actionClick", "viewImage", "From advanced form search", this.getClass().getSimpleName());

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        File file2 = new File(finalMedia.getPath());
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this, "in.dorsanex.siemens.fileprovider", file2);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        } else {
                                            uri = Uri.fromFile(file2);
                                        }

                                        intent.setDataAndType(uri, finalMedia.getMimeType());
                                        startActivity(intent);
                                    }
                                });
                                layout.addView(imageView, buttonLayoutParams);
                            }

                            String statusText = file.getStatusText(this);
                            // The status button appears only when the status text differs from
                            // "Tap to view" and a remote media id is set.
                            if (!"Tap to view".equals(statusText)) {
                                if (file.getRemoteMediaId() != null) {
                                    Button statusButton = new Button(this);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        statusButton.setAllCaps(true);
                                    }

                                    statusButton.setText(statusText);
                                    statusButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppUtils.trackEvent("actionClick", "viewMedia", "From advanced form search", this.getClass().getSimpleName());

                                            // The click clears the remote id, toggles flagged
                                            // (null becomes true), saves the file and restarts the
                                            // transfer. Because the id is now null, a second tap
                                            // on the same button does nothing.
                                            if (finalMedia.getRemoteMediaId() != null) {
                                                finalMedia.setRemoteMediaId(null);

                                                if (finalMedia.getFlagged() == null) {
                                                    finalMedia.setFlagged(true);
                                                } else {
                                                    finalMedia.setFlagged(!finalMedia.getFlagged());
                                                }

                                                projectRepo.saveFormFile(finalMedia);
                                                restartFileTransfer();
                                            }
                                        }
                                    });

                                    layout.addView(statusButton, buttonLayoutParams);
                                }
                            }
                        } else if (fieldType == 28) {
                            // Type 28 values are shown as medium text in the form label colour,
                            // with no link binding.
                            TextView valueLabel = new TextView(this);
                            valueLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                            valueLabel.setTextColor(getResources().getColor(R.color.form_view_label_color));
                            valueLabel.setText(value);
                            layout.addView(valueLabel, buttonLayoutParams);
                        } else if (fieldType == 17) {
                            // The local value holds comma-separated entity ids, each trimmed and
                            // parsed as a long. Example: "12, 40" gives two rows showing the names
                            // that getEntityName returns for 12 and 40, tagged "12" and "40". A
                            // non-numeric part throws NumberFormatException.
                            String localValue = field.getLocalValue();
                            if (!TextUtils.isEmpty(localValue)) {
                                String[] split = localValue.split(",");
                                String[] labels = new String[split.length];
                                for (int i = 0; i < split.length; i++) {
                                    split[i] = split[i].trim();
                                    labels[i] = dateTimeFormatter.getEntityName(Long.parseLong(split[i]));
                                    TextView valueView = new TextView(this);
                                    valueView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                                    valueView.setText(labels[i]);
                                    valueView.setTag(split[i]);
                                    bindLinkClick(this, field, titleView, valueView);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        valueView.setTextIsSelectable(true);
                                    layout.addView(valueView, buttonLayoutParams);
                                }
                            }
                        } else {
                            TextView valueView2 = new TextView(this);
                            valueView2.setTextAppearance(this, android.R.style.TextAppearance_Small);
                            bindLinkClick(this, field, titleView, valueView2);
                            // Type 19 values are parsed with DateUtils2.parseDate and shown in the
                            // app date format.
                            if (field.getType() == 19) {
                                Date date = DateUtils2.parseDate(value);
                                valueView2.setText(AppUtils.getDateFormat(getApplicationContext()).format(date));
                            } else {
                                valueView2.setText(value);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                valueView2.setTextIsSelectable(true);
                            layout.addView(valueView2, buttonLayoutParams);
                        }

                        // In read-only mode decorateField receives the whole form layout, not a
                        // per-field layout.
                        AppUtils.decorateField(this, field, layout);
                    }


                } else {
                    //NON SEARCHABLE FIELD
                    field.setItVisibleByCriteria(true);
                }

            }
        }

        // Both synthetic filter rows are always appended. In rebind mode their controls are not
        // built, so the rows added then stay empty.
        LinearLayout row4Layout = new LinearLayout(this);
        row4Layout.setOrientation(LinearLayout.VERTICAL);
        actionableWork = new FormField2();
        actionableWork.setLabel(actionableWorksLabel);
        actionableWork.setRequired(true);
        actionableWork.setType(4);
        if (!createdNew) {
            addLabelView(this, actionableWork, row4Layout, true);
            addSpinnerToContainer(actionableWork, row4Layout);
            bindWorkFilterSpinner(actionableWork, 0, null);
        }
        layout.addView(row4Layout);
        // The layout style is applied after the first filter row and before the second.
        AppUtils.applyLayoutStyle(this, layout);

        LinearLayout row5Layout = new LinearLayout(this);
        row5Layout.setOrientation(LinearLayout.VERTICAL);
        incompleteWork = new FormField2();
        incompleteWork.setLabel(incompleteWorksLabel);
        incompleteWork.setRequired(true);
        incompleteWork.setType(4);
        if (!createdNew) {
            addLabelView(this, incompleteWork, row5Layout, true);
            addSpinnerToContainer(incompleteWork, row5Layout);
            bindWorkFilterSpinner(incompleteWork, 0, null);
        }
        layout.addView(row5Layout);

        if (autoAdvance) start = System.currentTimeMillis();


        // Cleared before the closing collectFieldValues so that call runs with capture finished.
        capturePending = false;

        if (editMode) {
            // Values are collected again after the rebuild, and focus is then moved to the current
            // field.
            collectFieldValues(showRequiredFieldMessage);
            focusCurrentField();
        }

        TabItem tabItem;
        // With two or more tabs, navigation shows only if there are at least two sections. The
        // first tab disables actionButton, the last disables cancelButton, and any middle tab
        // enables both. Example with 3 sections: index 0 disables action, index 2 disables cancel,
        // index 1 enables both. With zero or one tab all three are hidden.
        if (tabLayout.getTabCount() > 1) {
            tabItem = (TabItem) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
            if (formSectionList == null || formSectionList.size() <= 1) {
                actionButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
            }

            if (formSectionList != null && tabItem != null) {
                if (tabItem.getIndex() == 0 && formSectionList.size() > 1) {
                    actionButton.setEnabled(false);
                    cancelButton.setEnabled(true);
                } else if (tabItem.getIndex() == formSectionList.size() - 1 && formSectionList.size() > 1) {
                    actionButton.setEnabled(true);
                    cancelButton.setEnabled(false);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(true);
                    cancelButton.setEnabled(true);
                }
            }
        } else {
            actionButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    // Passed through refreshWithDelay into renderForm to tag why a render was requested.
    enum RefreshSource {FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}

    // Always renders in rebind mode without clearing, then dismisses the dialog, clears
    // isFirstLoad and sets mode to -1.
    void refreshWithDelay(final RefreshSource source) {
        showMessageDialog(getString(R.string.loading));

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderForm(true, false, source, false);
                dismissDialog();
                isFirstLoad = false;
                mode = -1;
            }
        });

        // The Thread is never started. postDelayed calls its run() on the handler's looper thread
        // after 250 ms, so the render runs there.
        handler.postDelayed(mThread, 250);

    }

    // formSpecKey is reset to "" and then holds the typed remarks text. Status 1, -1, 2 and 3
    // route to recordApproval, recordRejection, recordResubmission and recordCancellation; any
    // other status submits nothing.
    void showRemarksDialog(final long status) {
        formSpecKey = "";
        final EditText input = new EditText(this);
        AppUtils.styleEditText(input, getApplicationContext());
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Remarks").setMessage(R.string.workflow_remarks_label).setView(input).setPositiveButton(R.string.workflow_remarks_submit_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                formSpecKey = input.getText().toString();
                if (status == 1L) {
                    recordApproval(formSpecKey);
                } else if (status == -1L) {
                    recordRejection(formSpecKey);
                } else if (status == 2L) {
                    recordResubmission(formSpecKey);
                } else if (status == 3L) {
                    recordCancellation(formSpecKey);
                }
            }
        }).setNegativeButton(R.string.workflow_remarks_cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create();
        // The dialog closes only through one of its two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    // The view's tag must be a FormField2, or the cast throws. The tagged field is replaced by the
    // one findFieldByLabel returns for its selector, using the section instance id for section
    // fields. A view without a tag yields null.
    FormField2 getWorkFromView(View view) {
        FormField2 field1 = (FormField2) view.getTag();
        if (field1 != null) {
            Integer sectionInstanceId = (field1 instanceof SectionViewField) ? ((SectionViewField) field1).getSectionInstanceId() : null;
            field1 = findFieldByLabel(field1.getSelector(), sectionInstanceId);
        }
        return field1;
    }

    // The second checkValidity argument is always false; the third is true only for after-save
    // timing. The result then sets the field's colour.
    void validateWork(FormField2 field) {
        EffortApplication.ValidationResult result = checkValidity(field, false, saveTiming == SaveTiming.AfterSaveButtonClick);
        showValidationResult(result, field);
    }

    // The field argument is not read. Values are collected without the required-field message, and
    // then every field is validated.
    void reloadAfterSave(FormField2 field) {
        collectFieldValues(false);
        validateAllFields();
    }

    // Both valid results colour the field black and Invalid colours it red. Any other result keeps
    // the previous colour, but applyTextColors still runs.
    void showValidationResult(EffortApplication.ValidationResult result, FormField2 field) {
        if (result == EffortApplication.ValidationResult.ValidWithData) {
            field.setColor(getResources().getColor(R.color.black));
        } else if (result == EffortApplication.ValidationResult.ValidWithoutData) {
            field.setColor(getResources().getColor(R.color.black));
        } else if (result == EffortApplication.ValidationResult.Invalid) {
            field.setColor(getResources().getColor(R.color.red));
        }
        applyTextColors(field);
    }
}
