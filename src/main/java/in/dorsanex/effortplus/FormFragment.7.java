package in.dorsanex.effortplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.DateUtils;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.dao.ChoiceDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.OptionDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.UserDefinedCustomerFieldsDao;
import in.dorsanex.effortplus.model.ColorRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    Context context;
    private SettingsStore settings;
    private FormRepository formRepository;
    LinearLayout.LayoutParams childLayoutParams;
    EmployeeDao employeeStore;
    LinearLayout.LayoutParams fieldLayoutParams;
    boolean captureLocation;
    private CustomerRepository customerStore;
    private CustomEntityFilterDao filterStore;
    private FieldsDao fieldStore;
    private SectionFieldDao categoryStore;
    private OptionDao optionStore;
    private ChoiceDao choiceLookup;
    private CustomEntityDao entityStore;
    View contentView;
    boolean autoFillToday;
    private boolean customerSummaryActive;
    Context appContext;
    FormField2 focusedItem;
    private FormField2 lastItem;
    private Long selectedId;
    private View rootView;
    private CustomerTypeDao customerTypeStore;
    private View focusedView;
    private FormFileRepository attachmentStore;
    private List<FieldSpec> entries;
    private long lastFieldId;
    private boolean editMode;
    private UserDefinedCustomerFieldsDao customerFieldsStore;
    private ArrayList<FormField2> fieldList;
    private Integer deleteAction = 2;
    private HashMap<Long, MediaValue> attachmentsByLocalId = new HashMap<>();
    boolean filterEnabled;

    enum RefreshReason {FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}

    @TargetApi(11)
    public void renderSection(FormField2 item, LinearLayout formLayout, boolean putCondition, boolean decendingOrder, RefreshReason refreshReason, boolean incmoingStateofButton, boolean isConsolidatedView) {
        // Values are recomputed before the group is read, so display values, color rules and
        // visibility criteria below see current data; the same call runs again after the group is
        // built.
        if (editMode) {
            recalculateValues();
        }

        // The group's fields are looked up by the item's group spec id; this assumes the map has
        // an entry, since the list is iterated right away without a null check.
        final List<FormField2> fieldGroup = (List) item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId());
        List<FormField2> formFieldForVisibilityList = new ArrayList<>();
        List<FormField2> formFieldForImportOrderList = new ArrayList<>();

        // Split the group once: fields marked for the consolidated view go to one list, all others
        // to the import-order list, and each field lands in exactly one of them.
        for (FormField2 formField2 : fieldGroup) {
            if (formField2.isInConsolidatedView()) {
                formFieldForVisibilityList.add(formField2);
                continue;
            }
            formFieldForImportOrderList.add(formField2);
        }

        LinearLayout targetLayout = (LinearLayout) ((Activity) context).findViewById(R.id.formLinearLayout);
        if (formLayout != null) {
            targetLayout = formLayout;
        }

        final LinearLayout groupLayout = new LinearLayout(context);
        groupLayout.setOrientation(LinearLayout.VERTICAL);
        groupLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_shape));

        if (isConsolidatedView) {
            groupLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        }

        // A re-render reuses existing field layouts only if this section already owns a group
        // layout; otherwise it falls back to a full build.
        if (putCondition && item.getGroupLayout() == null) {
            putCondition = false;
        }

        // Expand/collapse-all skips building the group unless the caller passes the button's
        // incoming state as true, which always forces a build.
        boolean addNewLayout = refreshReason != RefreshReason.FromExpandCollapseAll;

        if (incmoingStateofButton) {
            addNewLayout = true;
        }

        // In edit mode the first child of the group is a RelativeLayout header; any old header is
        // emptied and removed before a new one is put at index 0, so only one header exists.
        if (editMode) {
            if (groupLayout.getChildAt(0) != null && groupLayout.getChildAt(0) instanceof RelativeLayout) {
                RelativeLayout layoutToRemove = (RelativeLayout) groupLayout.getChildAt(0);
                layoutToRemove.removeAllViews();
                groupLayout.removeViewAt(0);
            }

            RelativeLayout relative = new RelativeLayout(context);
            // The header title is shown only when the first field has display text and is
            // collapsed, so a collapsed group still shows a summary line.
            if (fieldGroup != null && fieldGroup.size() > 0 && !TextUtils.isEmpty(getDisplayValue(fieldGroup.get(0))) && fieldGroup.get(0).getCollapsed()) {
                TextView titleBar = new TextView(context);
                titleBar.setText(getDisplayValue(fieldGroup.get(0)));
                titleBar.setPadding(0, 0, 0, 0);
                titleBar.setBackgroundColor(Color.TRANSPARENT);

                RelativeLayout.LayoutParams titleBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleBarLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleBarLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
                titleBarLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleBarLayoutParams.bottomMargin = 0;
                titleBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                titleBar.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

                relative.addView(titleBar, titleBarLayoutParams);
            }

            groupLayout.addView(relative, 0);
        }

        if (addNewLayout) {

            int fieldcount;

            // Edit mode walks the whole group; view mode walks only one of the two split lists, so
            // the index "a" means a different list in each mode.
            if (editMode) {
                fieldcount = fieldGroup.size();
            } else if (isConsolidatedView) {
                fieldcount = formFieldForVisibilityList.size();
            } else {
                fieldcount = formFieldForImportOrderList.size();
            }

            int hiddenCount = 0;
            boolean isEmptyfilled = false;

            for (int a = 0; a < fieldcount; a++) {

                System.currentTimeMillis();

                FormField2 field;

                if (editMode) {
                    field = fieldGroup.get(a);
                } else if (isConsolidatedView) {
                    field = formFieldForVisibilityList.get(a);
                } else {
                    field = formFieldForImportOrderList.get(a);
                }

                // Non-renderable fields are marked visible and skipped, so they never count as
                // hidden when the group-blank check runs later.
                if (!field.isRenderable()) {
                    field.setVisible(true);
                    continue;
                }

                // Outside edit mode only collapsed fields or the consolidated view are drawn; for
                // example, an expanded field in a normal view is skipped here.
                if (!(editMode || field.getCollapsed() || isConsolidatedView)) {
                    continue;
                }

                // In view mode a field is drawn only when its consolidated flag matches the view
                // kind, which keeps the two views from showing the same field.
                if (!editMode) {
                    boolean fieldVisibility = field.isInConsolidatedView();
                    if (isConsolidatedView ? !fieldVisibility : fieldVisibility) {
                        continue;
                    }
                }

                if (field.getEditableFlag() != null && field.getEditableFlag() == 0) {
                    field.setEditable(true);
                }

                // A displayInForm of 0 hides the field. The section row is hidden only once the
                // number of hidden fields equals the whole group size. Example: with 3 fields all
                // set to 0, the third one hides the row.
                if (field.getDisplayInForm() != null && field.getDisplayInForm() == 0) {
                    field.setVisible(true);
                    hiddenCount++;

                    View view = item.getLayout();

                    if (view != null) {
                        // Hide the section row once every field in it is hidden
                        if (hiddenCount == fieldGroup.size()) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    continue;
                }

                String name = getDisplayValue(field);

                if (editMode) {
                    // The color rules are tried in order and the first rule that gives a hex color
                    // wins; if no rule matches, the edit view is reset to transparent and the
                    // stored current color becomes null.
                    if (field.hasColorRules() && !TextUtils.isEmpty(field.getColorExpression())) {
                        String colorProgress = null;

                        for (ColorRule customColor : field.getColorRules()) {
                            colorProgress = AppUtils.resolveColorHex(field, customColor, fieldList, false, context);
                            View editview = field.getEditView();

                            if (editview != null && colorProgress != null) {
                                // The resolved value is a hex string without the leading "#", so
                                // the "#" is added here before parsing.
                                editview.setBackgroundColor(Color.parseColor("#" + colorProgress));
                            } else if (editview != null && colorProgress == null) {
                                editview.setBackgroundColor(Color.TRANSPARENT);
                            }

                            if (colorProgress != null) {
                                break;
                            }
                        }
                        field.setCurrentColor(colorProgress);
                    }

                    List<VisibilityCriteria> criterias;
                    if (field.hasVisibilityCriteria()) {
                        criterias = field.getVisibilityCriteria();
                    } else {
                        criterias = null;
                    }

                    LinearLayout parentLayout;
                    // With putCondition the field's existing layout is reused and filled in place;
                    // otherwise a new vertical container is created and added to the group further
                    // down.
                    if (putCondition) {
                        parentLayout = (LinearLayout) field.getLayout();
                    } else {
                        parentLayout = new LinearLayout(context);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                    }

                    field.setLayout(parentLayout);

                    // On a re-render only fields whose state may have changed are rebuilt
                    if (putCondition && (field.getReadOnly() == null || !field.getReadOnly()) && !field.hasVisibilityCriteria() && !item.isRepeatable()
                            && (item.getSectionType() == null || item.getSectionType() != 1)
                            && (field.getType() != 14 || !field.hasDependentFields())
                            && ((field.getType() != 12 && field.getType() != 22 && field.getType() != 27 && field.getType() != 13 && field.getType() != 17)
                            || focusedItem == null || !focusedItem.equals(field))
                            && (field.getType() != 7 && field.getType() != 30)) {
                        continue;
                    }

                    int condition;

                    if (field.hasVisibilityCriteria() && criterias != null && !criterias.isEmpty()) {

                        boolean conditionHasTrue;

                        // 0 combines the criteria with OR, anything else with AND
                        if (criterias.get(0).getOperator() == 0) {
                            conditionHasTrue = false;
                        } else {
                            conditionHasTrue = true;
                        }

                        for (VisibilityCriteria criteria : criterias) {
                            FormField2 parentOptField = findFieldByKey(criteria.getFieldKey());

                            // Criteria whose parent field is missing, or whose parent must be
                            // visible but is hidden, are ignored and leave the running result
                            // unchanged.
                            if (parentOptField == null || (criteria.requiresVisibleParent() && !parentOptField.isVisible())) {
                                continue;
                            }
                            boolean tempConditionHasTrue = AppUtils.evaluateCriteria(parentOptField, criteria);

                            if (criteria.getOperator() == 0) {
                                conditionHasTrue = conditionHasTrue || tempConditionHasTrue;
                            } else {
                                conditionHasTrue = conditionHasTrue && tempConditionHasTrue;
                            }
                        }

                        // When the combined result is true, the action of the first criterion
                        // applies; otherwise 0 is used, which means no action.
                        if (conditionHasTrue) {
                            condition = criterias.get(0).getAction();
                        } else {
                            condition = 0;
                        }

                        int isRequiredVal = 0;
                        if (criterias != null && criterias.size() > 0 && criterias.get(0).getAction() != null) {
                            isRequiredVal = criterias.get(0).getAction();
                        }

                        // Action 1 hides the field and clears its value, display value and media
                        // references, so hidden input is never kept. The name is cleared too, so
                        // the controls below bind empty text.
                        if (condition == 1) {
                            field.setValue(null);
                            field.setDisplayValue(null);
                            MediaValue media = field.getMedia();
                            if (media != null) {
                                media.setFileName(null);
                                media.setStatus(null);
                                media.setMediaId(null);
                                media.setLocalPath(null);
                            }
                            field.setValue(null);
                            field.setDisplayValue(null);
                            parentLayout.setVisibility(View.GONE);
                            field.setVisible(false);
                            fieldGroup.get(a).setVisible(false);

                            name = "";
                        } else {
                            if (parentLayout != null) {
                                parentLayout.setVisibility(View.VISIBLE);
                            }
                            field.setVisible(true);
                            fieldGroup.get(a).setVisible(true);
                        }

                        // Action 2 makes the field read-only; every other outcome, including 0,
                        // makes it editable again.
                        if (condition == 2) {
                            field.setEditable(false);
                        } else {
                            field.setEditable(true);
                        }

                        // Action 3 ties the required flag to the criteria result; for example,
                        // when the criteria are false the field becomes optional.
                        if (isRequiredVal == 3) {
                            field.setRequired(conditionHasTrue);
                        }
                    } else {
                        parentLayout.setVisibility(View.VISIBLE);
                        field.setVisible(true);
                        field.setEditable(true);
                        fieldGroup.get(a).setVisible(true);
                        condition = 0;
                    }

                    // The section row is hidden when no field in the group is visible. All fields
                    // are checked, including ones this pass has not reached yet.
                    boolean fieldIsBlank = true;
                    for (FormField2 localField : fieldGroup) {
                        if (localField.isVisible()) {
                            fieldIsBlank = false;
                        }
                    }

                    View view = item.getLayout();

                    if (view != null) {
                        if (fieldIsBlank) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    // On a full build a label is created here, except for the listed types, which
                    // draw their own. On a re-render only the existing label text and required
                    // marker are refreshed.
                    if (!putCondition) {
                        // These types draw their own label
                        if (field.getType() != 10 && field.getType() != 9 && field.getType() != 1
                                && field.getType() != 2 && field.getType() != 16
                                && field.getType() != 8 && field.getType() != 18
                                && field.getType() != 28 && field.getType() != 29) {
                            createLabelView(context, field, parentLayout, true);
                        }
                    } else if (field.getLabelView() != null && field.getType() != 29) {
                        final boolean weatherEnabled;
                        if (field.getReadOnly() == null) {
                            weatherEnabled = false;
                        } else {
                            weatherEnabled = field.getReadOnly();
                        }

                        if (field.getLabelView() instanceof TextView) {
                            TextView text = (TextView) field.getLabelView();
                            // The required marker "*" is shown only for fields that are required
                            // and not read-only; a null read-only flag counts as false.
                            text.setText(Html.fromHtml("<b>" + field.getLabel() + ((field.getRequired() && !weatherEnabled) ? "*" : "") + "</b>"));

                            int colorId = getFieldTypeId(item);

                            // A result of 0 from getFieldTypeId means no section color, so the
                            // default label color is used.
                            if (colorId == 0) {
                                colorId = context.getResources().getColor(R.color.form_view_label_color);
                            }
                            text.setTextColor(colorId);
                        } else if (field.getLabelView() instanceof TextInputLayout) {
                            TextInputLayout text = (TextInputLayout) field.getLabelView();
                            text.setHint(Html.fromHtml("<b>" + field.getLabel() + ((field.getRequired() && !weatherEnabled) ? "*" : "") + "</b>"));
                        }
                    }

                    // The condition is stored before the type-specific binders run, so they and
                    // later re-renders can read the same outcome.
                    field.setCondition(condition);

                    String colorProgress = null;
                    // Each type builds its controls only on a full build (!putCondition); the
                    // update or bind call runs on every pass so it applies the current condition
                    // and value.
                    switch (field.getType()) {
                        case 3:
                            if (!putCondition) {
                                addDateTimeField(field, parentLayout);
                            }
                            bindTimeButton(field, condition, name);
                            break;
                        case 4:
                            if (!putCondition) {
                                addLocationPicker(field, parentLayout);
                            }
                            updateLocationField(field, condition, name, false);
                            break;
                        case 5:
                            if (!putCondition) {
                                addSpinnerField(field, parentLayout);
                            }
                            bindPickListSpinner(field, condition, name, 1);
                            break;
                        case 6:
                            if (!putCondition) {
                                addChoiceField(field, parentLayout, 1);
                            }
                            updatePickButton3(field, condition, name);
                            break;
                        case 7:
                            if (!putCondition) {
                                addCustomerPicker(field, parentLayout);
                            }
                            setupCustomerButton(field, condition, name);
                            break;
                        case 11:
                            if (!putCondition) {
                                addDateTimeButtons(field, parentLayout);
                            }
                            updateDateTimeButtons(field, condition, name);
                            break;
                        case 12:
                            if (!putCondition) {
                                addImageControls(field, parentLayout);
                            }
                            updateImageButtons(field, condition);
                            break;
                        case 13:
                            if (!putCondition) {
                                addSignatureControls(field, parentLayout);
                            }
                            bindSignatureControls(field, condition);
                            break;
                        case 14:
                            if (!putCondition) {
                                addEntityPicker(field, parentLayout, 1, -1);
                            }
                            updateFieldButton(field, condition, name, 1, -1);
                            break;
                        case 15:
                            if (!putCondition) {
                                addEmployeePicker(field, parentLayout);
                            }
                            updateLookupButton(field, condition, name);
                            break;
                        case 17:
                            if (!putCondition) {
                                addMultiSelectField(field, parentLayout, 1, -1);
                            }
                            rebuildTagList(field, condition, name, 1, -1);
                            break;
                        case 18:
                            if (!putCondition) {
                                addInputWidget(field, parentLayout);
                            }
                            setupInputWidget(field, condition, name, false);
                            break;
                        case 19:
                            if (!putCondition) {
                                addDatePickerButton(field, parentLayout);
                            }
                            updatePickButton(field, condition, name);
                            break;
                        case 20:
                            if (!putCondition) {
                                addSpinnerField2(field, parentLayout);
                            }
                            setupSpinnerField(field, condition, name, 1, false);
                            break;
                        case 22:
                            if (!putCondition) {
                                addMediaControls(field, parentLayout);
                            }
                            updateMediaButtons(field, condition);
                            break;
                        case 24:
                            if (!putCondition) {
                                addLookupSpinner(field, parentLayout);
                            }
                            setupLookupSpinner(field, condition, name, 1, false);
                            break;
                        case 25:
                            if (!putCondition) {
                                addCustomEntityPicker(field, parentLayout);
                            }
                            setupItemButton(field, condition, name);
                            break;
                        case 27:
                            if (!putCondition) {
                                addVideoControls(field, parentLayout);
                            }
                            bindVideoControls(field, condition);
                            break;
                        case 28:
                            // Type 28 is never required and has no input control here.
                            field.setRequired(Boolean.FALSE);
                            break;
                        case 29:
                            if (!putCondition) {
                                addTitleRow(field, parentLayout);
                            }
                            break;
                        case 30:
                            if (!putCondition) {
                                addMultiEmployeePicker(field, parentLayout, 1, -1);
                            }
                            updateMultiEmployeeButton(field, condition, name, 1, -1);
                            break;
                        case 32:
                            if (!putCondition) {
                                addItemButton(field, parentLayout);
                            }
                            updatePickButton2(field, condition, name);
                            break;
                        case 31:
                            break;
                        default:
                            if (!putCondition) {
                                addFormField(field, parentLayout);
                            }
                            updateTextField(field, condition, name);
                            break;
                    }

                    // Dividers go between fields only, so the last field in the group gets none.
                    if (!putCondition && a < fieldGroup.size() - 1) {
                        AppUtils.addDivider(context, field, parentLayout);
                    }
                    if (!putCondition) {
                        groupLayout.addView(parentLayout);
                    }
                    // Color rules run again after a full build because the edit view for the field
                    // only exists after the type-specific control is created above.
                    if (!putCondition && field.hasColorRules() && !TextUtils.isEmpty(field.getColorExpression())) {
                        for (ColorRule customColor : field.getColorRules()) {
                            colorProgress = AppUtils.resolveColorHex(field, customColor, fieldList, false, context);
                            View editview = field.getEditView();
                            if (editview != null && colorProgress != null) {
                                editview.setBackgroundColor(Color.parseColor("#" + colorProgress));
                            } else if (editview != null && colorProgress == null) {
                                editview.setBackgroundColor(Color.TRANSPARENT);
                            }
                            if (colorProgress != null) {
                                break;
                            }
                        }
                        field.setCurrentColor(colorProgress);
                    }
                } else {
                    MediaValue media;
                    // In view mode a non-media field with no text is skipped, except title rows
                    // (29). Media types (12, 22, 27, 13) are skipped when the stored file has no
                    // local path and no media id, where a media id of -1 also counts as none.
                    if (field.getType() != 12 && field.getType() != 22 && field.getType() != 27
                            && field.getType() != 13) {
                        if (TextUtils.isEmpty(name) && field.getType() != 29) {
                            continue;
                        }
                        media = null;
                    } else {
                        media = attachmentStore.findFormFileByFieldSpec(field.getFormId(), field.getFieldSpecId());
                        if (media == null || (TextUtils.isEmpty(media.getLocalPath()) && (media.getMediaId() == null || media.getMediaId() == -1L))) {
                            continue;
                        }
                    }

                    TextView labelView;

                    if (field.getType() != 29) {
                        labelView = createLabelView(context, field, groupLayout, false);
                        labelView.setTag(item);
                        // The first drawn label with a value becomes the consolidated view's
                        // toggle. It is tagged with the group's first field and shows an expand or
                        // collapse icon based on that field's state.
                        if (!isEmptyfilled) {
                            for (int i = 0; i <= a; i++) {
                                if (isConsolidatedView) {
                                    if (getDisplayValue(formFieldForVisibilityList.get(a)) != null) {
                                        isEmptyfilled = true;
                                        break;
                                    }
                                } else {
                                    if (getDisplayValue(formFieldForImportOrderList.get(a)) != null) {
                                        isEmptyfilled = true;
                                        break;
                                    }
                                }
                            }

                            if (isConsolidatedView) {
                                labelView.setTag(fieldGroup.get(0));
                                labelView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        fieldGroup.get(0).getCollapsed() ? R.drawable.ic_navigation_collapse_inverse : R.drawable.ic_navigation_expand_inverse, 0);
                            }
                        }

                        // Tapping a label flips the collapsed state of every field in the group
                        // and then refreshes, so the whole section expands or collapses together.
                        labelView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (FormField2 fieldGr : (List<FormField2>) (List) item.getGroupFieldsMap().get(item.getFormFieldGroupSpecId())) {
                                    fieldGr.setCollapsed(!fieldGr.getCollapsed());
                                    groupLayout.removeAllViews();
                                }
                                refreshForm(RefreshReason.FromExpandCollapseIndividual);
                            }
                        });
                    } else {
                        labelView = null;
                    }

                    new TextView(context);
                    int fieldType = field.getType();

                    // Images and signatures show a thumbnail when a local file exists. The status
                    // button appears only when the media has a server id and its status text is
                    // not "Tap to view".
                    if (fieldType == 12 || fieldType == 13) {
                        if (!TextUtils.isEmpty(media.getLocalPath())) {
                            ImageView imageView = new ImageView(context);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setAdjustViewBounds(true);
                            imageView.setImageBitmap(AppUtils.loadBitmap(media.getLocalPath(), context));
                            final MediaValue finalMedia = media;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.logEvent("actionClick", "viewImage", "From form fragment",
                                            getClass().getSimpleName());
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    File file = new File(finalMedia.getLocalPath());
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    } else {
                                        uri = Uri.fromFile(file);
                                    }
                                    intent.setDataAndType(uri, finalMedia.getMimeType());
                                    FormFragment.this.startActivity(intent);
                                }
                            });
                            groupLayout.addView(imageView, childLayoutParams);
                        }
                        String statusText = media.getStatusText(context);
                        if (!"Tap to view".equals(statusText) && media.getMediaId() != null) {
                            Button button = new Button(context);
                            if (Build.VERSION.SDK_INT >= 14) {
                                button.setAllCaps(true);
                            }
                            button.setBackgroundResource(0);
                            button.setText(statusText);
                            final MediaValue finalMedia = media;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap on the status button clears the status, starts a sync
                                    // and toggles the download request (a null request becomes
                                    // true), then saves and redraws the view.
                                    if (finalMedia.getMediaId() != null) {
                                        finalMedia.setStatus(null);
                                        AppUtils.startSync(FormFragment.this.context.getApplicationContext());
                                        if (finalMedia.getDownloadRequested() == null) {
                                            finalMedia.setDownloadRequested(Boolean.TRUE);
                                        } else {
                                            finalMedia.setDownloadRequested(!finalMedia.getDownloadRequested());
                                        }
                                        FormFragment.this.attachmentStore.saveFormFile(finalMedia);
                                        FormFragment.this.refreshView();
                                        // The media is tracked by local id, so repeated taps keep
                                        // a single entry in the map.
                                        if (!FormFragment.this.attachmentsByLocalId.containsKey(finalMedia.getLocalId())) {
                                            FormFragment.this.attachmentsByLocalId.put(finalMedia.getLocalId(), finalMedia);
                                        }
                                    }
                                }
                            });
                            groupLayout.addView(button, childLayoutParams);
                            AppUtils.addDivider(context, field, groupLayout);
                        }
                    } else if (fieldType == 17) {
                        String value = field.getValue();
                        LinearLayout valuesLayout = new LinearLayout(context);
                        valuesLayout.setOrientation(LinearLayout.VERTICAL);
                        if (!TextUtils.isEmpty(value)) {
                            // The value is a comma-separated list of entity ids. Each id is
                            // trimmed and parsed as a long, so a non-numeric entry would throw
                            // here. Example: "4, 9" gives two rows.
                            String[] ids = value.split(",");
                            String[] names = new String[ids.length];
                            for (int i = 0; i < ids.length; i++) {
                                ids[i] = ids[i].trim();
                                names[i] = entityStore.getEntityName(Long.parseLong(ids[i]));
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                                valueView.setText(names[i]);
                                valueView.setTag(ids[i]);
                                String color = item.getColor();
                                item.setValueView(valueView);
                                View rowView = item.getRowView();
                                if (color != null) {
                                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                                    rowView.setBackgroundColor(Color.parseColor("#" + color));
                                }
                                setupValueView(context, field, labelView, valueView);
                                if (Build.VERSION.SDK_INT >= 11) {
                                    valueView.setTextIsSelectable(true);
                                }
                                valuesLayout.addView(valueView, childLayoutParams);
                            }
                            groupLayout.addView(valuesLayout, childLayoutParams);
                            item.setValueView(valuesLayout);
                            AppUtils.addDivider(context, field, groupLayout);
                        } else {
                            TextView valueView = new TextView(context);
                            valueView.setText("No Data");
                            valueView.setTextSize(16.0F);
                            groupLayout.addView(valueView, childLayoutParams);
                            AppUtils.addDivider(context, field, groupLayout);
                        }
                    } else if (fieldType == 22) {
                        // Audio and video get a play button only when the local file really exists
                        // on disk; the download or status button follows under the same rule as
                        // images.
                        if (!TextUtils.isEmpty(media.getLocalPath()) && AppUtils.fileExists(media.getLocalPath())) {
                            Button button = new Button(context);
                            if (Build.VERSION.SDK_INT >= 14) {
                                button.setAllCaps(true);
                            }
                            button.setBackgroundResource(0);
                            String color = item.getColor();
                            item.setValueView(button);
                            View rowView = item.getRowView();
                            if (color != null) {
                                button.setBackgroundColor(Color.parseColor("#" + color));
                                rowView.setBackgroundColor(Color.parseColor("#" + color));
                            }
                            button.setText(context.getResources().getString(R.string.play_audio_form));
                            final MediaValue finalMedia = media;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.logEvent("actionClick", "audioPlay", "From form fragment",
                                            getClass().getSimpleName());
                                    if (!TextUtils.isEmpty(finalMedia.getLocalPath())) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        File file = new File(finalMedia.getLocalPath());
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        } else {
                                            uri = Uri.fromFile(file);
                                        }
                                        intent.setDataAndType(uri, finalMedia.getMimeType());
                                        FormFragment.this.startActivity(intent);
                                    }
                                }
                            });
                            groupLayout.addView(button, childLayoutParams);
                        }
                        String statusText = media.getStatusText(context);
                        if (!"Tap to view".equals(statusText) && media.getMediaId() != null) {
                            Button button = new Button(context);
                            if (Build.VERSION.SDK_INT >= 14) {
                                button.setAllCaps(true);
                            }
                            button.setBackgroundResource(0);
                            button.setText(statusText);
                            final MediaValue finalMedia = media;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (finalMedia.getMediaId() != null) {
                                        finalMedia.setStatus(null);
                                        AppUtils.startSync(FormFragment.this.context.getApplicationContext());
                                        if (finalMedia.getDownloadRequested() == null) {
                                            finalMedia.setDownloadRequested(Boolean.TRUE);
                                        } else {
                                            finalMedia.setDownloadRequested(!finalMedia.getDownloadRequested());
                                        }
                                        FormFragment.this.attachmentStore.saveFormFile(finalMedia);
                                        FormFragment.this.refreshView();
                                    }
                                }
                            });
                            groupLayout.addView(button, childLayoutParams);
                            AppUtils.addDivider(context, field, groupLayout);
                        }
                    } else {
                        switch (fieldType) {
                            case 27: {
                                if (!TextUtils.isEmpty(media.getLocalPath()) && AppUtils.fileExists(media.getLocalPath())) {
                                    Button button = new Button(context);
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        button.setAllCaps(true);
                                    }
                                    button.setBackgroundResource(0);
                                    String color = item.getColor();
                                    item.setValueView(button);
                                    View rowView = item.getRowView();
                                    if (color != null) {
                                        button.setBackgroundColor(Color.parseColor("#" + color));
                                        rowView.setBackgroundColor(Color.parseColor("#" + color));
                                    }
                                    button.setText(context.getResources().getString(R.string.play_video_form));
                                    final MediaValue finalMedia = media;
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppUtils.logEvent("actionClick", "videoPlay", "From form fragment",
                                                    getClass().getSimpleName());
                                            if (!TextUtils.isEmpty(finalMedia.getLocalPath())) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                File file = new File(finalMedia.getLocalPath());
                                                Uri uri;
                                                if (Build.VERSION.SDK_INT >= 24) {
                                                    uri = FileProvider.getUriForFile(FormFragment.this.context, "in.dorsanex.siemens.fileprovider", file);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                } else {
                                                    uri = Uri.fromFile(file);
                                                }
                                                intent.setDataAndType(uri, finalMedia.getMimeType());
                                                FormFragment.this.startActivity(intent);
                                            }
                                        }
                                    });
                                    groupLayout.addView(button, childLayoutParams);
                                }
                                String statusText = media.getStatusText(context);
                                if (!"Tap to view".equals(statusText) && media.getMediaId() != null) {
                                    Button button = new Button(context);
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        button.setAllCaps(true);
                                    }
                                    button.setBackgroundResource(0);
                                    button.setText(statusText);
                                    final MediaValue finalMedia = media;
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (finalMedia.getMediaId() != null) {
                                                finalMedia.setStatus(null);
                                                AppUtils.startSync(FormFragment.this.context.getApplicationContext());
                                                if (finalMedia.getDownloadRequested() == null) {
                                                    finalMedia.setDownloadRequested(Boolean.TRUE);
                                                } else {
                                                    finalMedia.setDownloadRequested(!finalMedia.getDownloadRequested());
                                                }
                                                FormFragment.this.attachmentStore.saveFormFile(finalMedia);
                                                FormFragment.this.refreshView();
                                            }
                                        }
                                    });
                                    groupLayout.addView(button, childLayoutParams);
                                    AppUtils.addDivider(context, field, groupLayout);
                                }
                                break;
                            }
                            case 28: {
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
                                valueView.setText(name);
                                groupLayout.addView(valueView, childLayoutParams);
                                break;
                            }
                            case 29: {
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(Color.BLACK);
                                valueView.setTypeface(Typeface.DEFAULT_BOLD);
                                // Title rows use the hosting activity's section color, so the
                                // context must be a BaseActivity.
                                valueView.setBackgroundColor(((BaseActivity) context).getSectionColor());
                                valueView.setText(field.getLabel());
                                groupLayout.addView(valueView, createHeaderLayoutParams());
                                break;
                            }
                            case 30: {
                                // Type 30 holds comma-separated employee ids, and each one becomes
                                // its own selectable row followed by a divider.
                                String value = field.getValue();
                                if (!TextUtils.isEmpty(value)) {
                                    String[] ids = value.split(",");
                                    String[] names = new String[ids.length];
                                    for (int i = 0; i < ids.length; i++) {
                                        ids[i] = ids[i].trim();
                                        names[i] = employeeStore.getEmployeeName(Long.parseLong(ids[i]));
                                        TextView valueView = new TextView(context);
                                        valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                        valueView.setTextColor(getResources().getColor(R.color.form_view_value_color));
                                        valueView.setText(names[i]);
                                        valueView.setTag(ids[i]);
                                        String color = field.getColor();
                                        item.setValueView(valueView);
                                        View rowView = field.getRowView();
                                        if (color != null) {
                                            valueView.setBackgroundColor(Color.parseColor("#" + color));
                                            rowView.setBackgroundColor(Color.parseColor("#" + color));
                                        }
                                        setupValueView(context, field, labelView, valueView);
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            valueView.setTextIsSelectable(true);
                                        }
                                        groupLayout.addView(valueView, childLayoutParams);
                                        AppUtils.addDivider(context, field, groupLayout);
                                    }
                                    break;
                                }
                                TextView valueView = new TextView(context);
                                valueView.setText("No Data");
                                valueView.setTextSize(16.0F);
                                groupLayout.addView(valueView, childLayoutParams);
                                AppUtils.addDivider(context, field, groupLayout);
                                break;
                            }
                            default: {
                                TextView valueView = new TextView(context);
                                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                                String color = item.getColor();
                                item.setValueView(valueView);
                                View rowView = item.getRowView();
                                if (color != null) {
                                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                                    rowView.setBackgroundColor(Color.parseColor("#" + color));
                                }
                                setupValueView(context, field, labelView, valueView);
                                // Type 19 values are parsed and shown in the app's date format;
                                // empty values show a gray "No Data".
                                if (field.getType() == 19) {
                                    if (TextUtils.isEmpty(name)) {
                                        valueView.setText("No Data");
                                        valueView.setTextColor(Color.GRAY);
                                        valueView.setTextSize(16.0F);
                                    } else {
                                        Date date = DateUtils.parseDate(name);
                                        valueView.setText(AppUtils.getDateFormat(context.getApplicationContext()).format(date));
                                    }
                                } else if (TextUtils.isEmpty(name)) {
                                    valueView.setText("No Data");
                                    valueView.setTextColor(Color.GRAY);
                                    valueView.setTextSize(16.0F);
                                } else {
                                    valueView.setText(name);
                                }
                                if (color != null) {
                                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                                    rowView.setBackgroundColor(Color.parseColor("#" + color));
                                }
                                if (Build.VERSION.SDK_INT >= 11) {
                                    valueView.setTextIsSelectable(true);
                                }
                                groupLayout.addView(valueView, childLayoutParams);
                                // In view mode no dividers are added in the consolidated view or
                                // after the last field.
                                if (a < fieldGroup.size() - 1 && !isConsolidatedView) {
                                    AppUtils.addDivider(context, field, groupLayout);
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // The group is detached from any old parent before it is added, because a view with a
            // parent cannot be added again.
            if (groupLayout.getParent() != null) {
                ((ViewGroup) groupLayout.getParent()).removeView(groupLayout);
            }

            LinearLayout.LayoutParams parentChildLayoutParams3 = createViewLayoutParamsBottomTop();

            // The consolidated view uses the bottom/top layout params; the normal view uses the
            // shared child params.
            if (isConsolidatedView) {
                if (targetLayout != null) {
                    targetLayout.addView(groupLayout, parentChildLayoutParams3);
                }
            } else if (targetLayout != null) {
                targetLayout.addView(groupLayout, childLayoutParams);
            }

            item.setGroupLayout(groupLayout);

            // After a build in edit mode, visibility follows the first field's collapsed state. If
            // it is collapsed, every field layout is hidden; if not, each field is shown according
            // to its own visible flag.
            if (editMode && fieldGroup != null && fieldGroup.size() > 0) {
                for (int i = 0; i < fieldGroup.size(); i++) {
                    if (fieldGroup.get(0).getCollapsed()) {
                        if (fieldGroup.get(i).getLayout() != null) {
                            fieldGroup.get(i).getLayout().setVisibility(View.GONE);
                        }
                    } else if (fieldGroup.get(i).isVisible()) {
                        if (fieldGroup.get(i).getLayout() != null) {
                            fieldGroup.get(i).getLayout().setVisibility(View.VISIBLE);
                        }
                    } else if (fieldGroup.get(i).getLayout() != null) {
                        fieldGroup.get(i).getLayout().setVisibility(View.GONE);
                    }
                }
            }

            // Values are recalculated once the controls exist. Focus goes back to the last item
            // only if it is not an editable field, so an editable field that already has focus is
            // left alone.
            if (editMode) {
                recalculateValues();

                if (focusedView != null) {
                    if (lastItem != null && lastItem.getInputView() != null && !isEditableField(lastItem)) {
                        focusField(focusedView, lastItem);
                    }
                }
            }
        }
    }
}
