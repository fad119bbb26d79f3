/*
 * Builds and navigates the in-memory model of a search form. buildFieldList turns field specs and
 * section specs into one display-ordered list of FormField2 entries, with each section appearing
 * as a SectionViewField placed by display order. findNextField walks that list, stored in
 * fieldList, and steps into and out of section instances. populateOptionValues fills each
 * filtering criterion with the current value of the field it refers to. applyTextColors,
 * parseFormulaVariables and the F0 tab callback handle view colouring, formula variable extraction
 * and hiding the keyboard. The methods share localFormId, formSpecId, expandStates and the
 * repository fields, so all of these must be set before the list is built.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprNameCollector;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMapping;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Suppresses two lint checks for the whole activity. Among the listener interfaces, the only
 * callback body shown here is F0, which belongs to TabLayout.c_2.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2 {

    private EmployeeDao choiceRepo;
    private ListFilteringCriteriaDao expressionRepository;
    private FieldsDao fieldValueLookup;
    private VisibilityCriteriaStore attachmentRepository;
    private CustomerRepository dateFormatter;
    private EntityDao dateTimeFormatter;
    private SectionFieldStore occurrenceRepository;
    private boolean changesPending;
    // When true, buildFieldList asks expressionRepository whether each field's options are
    // filtered by other fields, or filter other fields.
    boolean focusRequiredFields;
    // Local id of the form being edited; it is stamped on every FormField2 and keys both the
    // stored-value lookup and the section-instance lookup.
    private long localFormId;
    private boolean hasFieldMappingCriteriaEnabled;
    // Form spec id used to find criteria that name a field by its selector.
    private long formSpecId;
    private int jobStateId;
    private long actionSpecId;
    // Passed to applyFormValues for every field that buildFieldList creates.
    private ArrayList<FormField> formFields2;
    // Flat, display-ordered list that findNextField walks; sections appear in it as
    // SectionViewField entries that carry their instance fields.
    private ArrayList<FormField2> fieldList;
    // When true, buildFieldList loads the visibility criteria from attachmentRepository for each
    // field.
    boolean extraFieldsEnabled;

    private ArrayList<WorkFormAutoFillFieldMapping> formFields = null;
    // Section specs that buildFieldList merges into the field list; its size also sets the list's
    // starting capacity.
    private List<SectionSpec> expandStates;
    private Integer defaultGroupId = 2;
    private ProgressDialog progressDialog;

    // Creates one FormField2 per field spec in the given order, applying stored values and
    // dependency flags. It then inserts one SectionViewField per section spec before the first
    // entry with a higher display order. expandStates and the repositories must already be set.
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField2> buildFieldList(List<FieldSpec> fieldSpecs) {
        // Each field spec and each section spec adds exactly one entry, so this capacity avoids
        // any resizing.
        ArrayList<FormField2> formFieldList = new ArrayList<FormField2>(fieldSpecs.size() + expandStates.size());
        for (FieldSpec spec : fieldSpecs) {
            FormField2 formField = new FormField2();
            formField.setFormSpecId(spec.getFormSpecId());
            formField.setFieldSpecId(spec.getId());
            formField.setLocalFormId(localFormId);

            formField.setType(spec.getType());
            formField.setTypeExtra(spec.getTypeExtra());
            formField.setComputed(spec.getComputed());
            formField.setEnabledBarcode(spec.getEnabledBarcode());
            formField.setFormula(spec.getFormula());
            formField.setSelector(spec.getSelector());
            formField.setLabel(spec.getLabel());
            formField.setIdentifier(spec.getIdentifier());
            formField.setRequired(spec.getRequired());
            formField.setDisplayOrder(spec.getDisplayOrder());
            formField.setPageId(spec.getPageId());
            formField.setVisible(spec.getVisible());
            formField.setEditable(spec.getEditable());
            formField.setRemoteField(spec.getRemoteField());
            formField.setMinValue(spec.getMinValue());
            formField.setMaxValue(spec.getMaxValue());
            formField.setDefaultField(spec.getDefaultField());
            // Default text colour, which applyTextColors later applies to EditText and Spinner
            // views.
            formField.setColor(getResources().getColor(R.color.black));
            formField.setFieldSpecUniqueId(spec.getFieldSpecUniqueId());
            formField.setTypeExtraForm(spec.getTypeExtraForm());
            formField.setSearchableField(spec.getSearchableField());
            // Identifier fields become TRUE only when the spec marks them visible for client, and
            // otherwise stay unset. Non-identifier fields, including a null identifier, are set to
            // FALSE.
            if (spec.getIdentifier() != null && spec.getIdentifier()) {
                if (spec.getVisibleForClient() != null && spec.getVisibleForClient()) {
                    formField.setVisibleForClient(Boolean.TRUE);
                }
            } else {
                formField.setVisibleForClient(Boolean.FALSE);
            }
            applyFormValues(formField, formFields2);
            //now find if field value available in field values table for the field spec and form specId
            FormField fieldVal = fieldValueLookup.findFieldBySpecId(localFormId, spec.getId());
            // With no stored row the local and remote values and the field id are left as they
            // were, so fieldId stays unset for a field never saved.
            if (fieldVal != null) {
                formField.setLocalValue(fieldVal.getLocalValue());
                formField.setRemoteValue(fieldVal.getRemoteValue());
                formField.setFieldId(fieldVal.getId());
            }

            // The criteria list is fetched only when a type-1 criterion exists for this field. The
            // reverse flag records whether any criterion of this form spec refers to this field's
            // selector.
            if (extraFieldsEnabled) {
                formField.setVisibilityDependsOnOtherFields(attachmentRepository.hasCriteriaOfType(formField, 1));
                if (formField.isVisibilityDependsOnOtherFields()) {
                    formField.setVisibilityCriterias(attachmentRepository.getCriteriaListByType(formField, 1));
                }
                formField.setVisibilityOfOtherFieldsDependsOnThis(
                        attachmentRepository.hasCriteriaForTarget(formSpecId, formField.getSelector()));
            }

            // Same pair of dependency flags as above, but for filtering criteria: filtered by
            // others, and filtering others.
            if (focusRequiredFields) {
                formField.setFilteringDependsOnOtherFields(
                        expressionRepository.existsByFormSpecTypeAndField(formField, 1)
                );
                formField.setFilteringOfOtherFieldsDependsOnThis(
                        expressionRepository.existsByFormSpecAndReference(formSpecId, formField.getSelector())
                );
            }

            // Every field starts enabled and visible as far as criteria are concerned.
            formField.setItEnabledByCriteria(true);
            formField.setItVisibleByCriteria(true);
            formFieldList.add(formField);
        }

        for (SectionSpec section : expandStates) {
            SectionViewField sectionViewField = new SectionViewField();
            sectionViewField.setSectionSpecId(section.getId());
            sectionViewField.setSectionTitle(section.getTitle());
            sectionViewField.setMinEntries(section.getMinEntries());
            sectionViewField.setMaxEntries(section.getMaxEntries());
            sectionViewField.setInstanceNumbering(section.getInstanceNumbering());
            sectionViewField.setDisplayOrder(section.getDisplayOrder());
            sectionViewField.setCollapsed(false);
            sectionViewField.setPageId(section.getPageId());
            // Instances already stored for this form and section are padded with index-valued ids
            // up to minEntries. For example, stored [0] with minEntries 3 becomes [0, 1, 2], while
            // stored [5] with minEntries 2 becomes [5, 1].
            List<Integer> instances = occurrenceRepository.getInstanceIds(localFormId, section.getId());
            for (int i = instances.size(); i < sectionViewField.getMinEntries(); i++) {
                instances.add(i);
            }
            // LinkedHashMap keeps the instances in load order; findNextField depends on this when
            // it takes the first instance or scans for the one after the current instance.
            sectionViewField.setInstanceFieldsMap(new LinkedHashMap<>());
            sectionViewField.setInstanceFieldsViewMap(new LinkedHashMap<>());

            for (Integer instance : instances) {
                loadChildRecords(sectionViewField, instance);
            }

            // Finds the first entry whose display order is strictly greater, so a section ties
            // after equal orders. For example, orders [1, 3, 5] with a section at 3 gives [1, 3,
            // S, 5]. Sections inserted earlier take part in later comparisons.
            int listIndex = -1;
            for (int i = 0; i < formFieldList.size(); i++) {
                if (formFieldList.get(i).getDisplayOrder() > sectionViewField.getDisplayOrder()) {
                    listIndex = i;
                    break;
                }
            }
            // No entry has a larger order, so the section goes at the end.
            if (listIndex == -1) {
                formFieldList.add(sectionViewField);
            } else {
                formFieldList.add(listIndex, sectionViewField);
            }

        }
        return formFieldList;

    }

    // Returns the filtering criteria of the given type for this field, each with the converted
    // value of its reference field filled in. A null list from the repository is returned as null.
    // Criteria with an empty reference label are left unchanged.
    protected List<FilterCriteria> populateOptionValues(FormField2 field, int criteriaType, Integer sectionIstanceId) {
        // Runs before any reference field value is read below.
        collectFieldValues(false);
        List<FilterCriteria> filteringCriteriaList = expressionRepository.getByFormSpecIdTypeAndFieldSpecId(formSpecId, field.getFieldSpecId(), criteriaType);

        if (filteringCriteriaList != null) {
            for (FilterCriteria criteria : filteringCriteriaList) {
                if (!TextUtils.isEmpty(criteria.getReferenceFieldLabel())) {
                    // The reference field is looked up by label within the given section instance;
                    // if it is not found, the criterion's value is set to null.
                    FormField2 refereceField = findFieldByLabel(criteria.getReferenceFieldLabel(), sectionIstanceId);

                    String valueToCheck = null;
                    if (refereceField != null) {
                        // The value to compare depends on the reference field's type code. Types
                        // 3, 4 and 11 use the remote value as it is. Types 7 and 15 treat a
                        // non-empty local value as a numeric row id and map it to another id. All
                        // other types use the formatted display value.
                        switch (refereceField.getType()) {
                            case 3:
                                valueToCheck = refereceField.getRemoteValue();
                                break;
                            case 4:
                                valueToCheck = refereceField.getRemoteValue();
                                break;
                            case 7:
                                if (!TextUtils.isEmpty(refereceField.getLocalValue())) {
                                    // The local value must parse as a long; for example, local
                                    // "12" is mapped through dateFormatter.getRemoteIdOf and the
                                    // result is concatenated into a string. An empty local value
                                    // leaves valueToCheck null.
                                    valueToCheck = "" + dateFormatter.getRemoteIdOf(Long.parseLong(refereceField.getLocalValue()));
                                }
                                break;
                            case 11:
                                valueToCheck = refereceField.getRemoteValue();
                                break;
                            case 15:
                                if (!TextUtils.isEmpty(refereceField.getLocalValue())) {
                                    // Same pattern as type 7, but the row id is mapped through
                                    // choiceRepo.getEmpIdByRowId.
                                    valueToCheck = "" + choiceRepo.getEmpIdByRowId(Long.parseLong(refereceField.getLocalValue()));
                                }
                                break;
                            case 14:
                                //need to check datatype of referenced field
                                EntityFieldSpec criadedFieldSpec = EntityFieldSpecDao.getInstance(getApplicationContext()).getEntityFieldSpec(criteria.getEntityFieldSpecId());
                                FieldSpec criteriaDefiningField = FieldSpecDao.getInstance(getApplicationContext()).getFieldSpec(criteria.getReferenceFieldSpecId());
                                FieldSpec registeredFieldSpec = SectionFieldDao.getInstance(getApplicationContext()).getFieldSpec(criteria.getReferenceFieldSpecId());
                                // The id mapping is used only if the local value is non-empty, the
                                // criterion's entity field spec is type 14, and the referenced
                                // spec, taken from either the form-level or the section-level
                                // store, is also type 14. Otherwise the display value is used.
                                if (!TextUtils.isEmpty(refereceField.getLocalValue()) && criadedFieldSpec.getType() == 14
                                        && ((criteriaDefiningField != null && criteriaDefiningField.getType() == 14)
                                        || (registeredFieldSpec != null && registeredFieldSpec.getType() == 14))) {
                                    valueToCheck = "" + dateTimeFormatter.getRemoteId(Long.valueOf(Long.parseLong(refereceField.getLocalValue())));
                                } else {
                                    valueToCheck = formatDisplayValue(refereceField);
                                }
                                break;
                            default:
                                valueToCheck = formatDisplayValue(refereceField);
                                break;
                        }
                    }
                    // This runs even when no reference field was found, which overwrites the
                    // criterion's value with null.
                    criteria.setReferenceFieldValue(valueToCheck);
                }
            }

        }
        return filteringCriteriaList;
    }

    // Recolours a field's view according to its class. Editable text takes the field's own colour,
    // buttons take the primary colour, and composite LinearLayout fields colour their child
    // controls by type code. A field without a view is skipped.
    void applyTextColors(FormField2 formField) {
        if (formField.getView() != null) {
            if (formField.getView() instanceof EditText) {
                ((EditText) formField.getView()).setTextColor(formField.getColor());
            } else if (formField.getView() instanceof Button) {
                ((Button) formField.getView()).setTextColor(getPrimaryColor());
            } else if (formField.getView() instanceof Spinner) {
                // The selected view can be null while the spinner has no selection. When present,
                // it is cast to TextView.
                if (((Spinner) formField.getView()).getSelectedView() != null) {
                    ((TextView) ((Spinner) formField.getView()).getSelectedView()).setTextColor(formField.getColor());
                }
            } else if (formField.getView() instanceof LinearLayout) {
                // Types 12 and 13 share the same layout of four buttons, all of which are given
                // the primary colour.
                if (formField.getType() == 12) {
                    Button viewButton = (Button) formField.getLayoutView().findViewById(R.id.view_button);
                    Button deleteButton = (Button) formField.getLayoutView().findViewById(R.id.delete_button);
                    Button captureButton = (Button) formField.getLayoutView().findViewById(R.id.capture_button);
                    Button pickButton = (Button) formField.getLayoutView().findViewById(R.id.pick_button);
                    viewButton.setTextColor(getPrimaryColor());
                    deleteButton.setTextColor(getPrimaryColor());
                    captureButton.setTextColor(getPrimaryColor());
                    pickButton.setTextColor(getPrimaryColor());
                } else if (formField.getType() == 13) {
                    Button viewButton = (Button) formField.getLayoutView().findViewById(R.id.view_button);
                    Button deleteButton = (Button) formField.getLayoutView().findViewById(R.id.delete_button);
                    Button captureButton = (Button) formField.getLayoutView().findViewById(R.id.capture_button);
                    Button pickButton = (Button) formField.getLayoutView().findViewById(R.id.pick_button);
                    viewButton.setTextColor(getPrimaryColor());
                    deleteButton.setTextColor(getPrimaryColor());
                    captureButton.setTextColor(getPrimaryColor());
                    pickButton.setTextColor(getPrimaryColor());
                } else if (formField.getType() == 18) {
                    EditText locationEditText = (EditText) formField.getLayoutView().findViewById(R.id.pick_location_edittext);
                    Button pickLocationButton = (Button) formField.getLayoutView().findViewById(R.id.pick_location_button);
                    locationEditText.setTextColor(formField.getColor());
                    pickLocationButton.setTextColor(getPrimaryColor());
                } else if (formField.getType() == 17) {
                    // For type 17 the button comes from getSubView rather than getLayoutView, and
                    // may be absent.
                    Button deleteButton = (Button) formField.getSubView();
                    if (deleteButton != null) deleteButton.setTextColor(getPrimaryColor());
                }
            }
        }
    }

    // Returns the names referenced by a formula. The text is lexed and parsed from the expression
    // rule, and the resulting tree is walked with ExprNameCollector, whose visit result is cast to
    // a set of strings.
    Set<String> parseFormulaVariables(String formula) {
        ANTLRInputStream input = new ANTLRInputStream(formula);
        ExprLexer lexer = new ExprLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ExprParser parser = new ExprParser(tokens);
        // Under ANTLR's default error strategy, syntax errors are reported and recovered from
        // rather than thrown, so a malformed formula still produces a tree.
        ParseTree tree = parser.expression(); // parse
        ExprNameCollector nameCollector = new ExprNameCollector();
        Set<String> cReferences = (Set<String>) nameCollector.visit(tree); // walk
        return cReferences;
    }

    // When this tab callback fires, the soft keyboard is hidden if any view inside
    // formLinearLayout holds focus. Nothing happens when no view has focus.
    @Override
    public void F0(TabLayout.f_2 tab) {
        final View currentFocus = findViewById(R.id.formLinearLayout).findFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    // Returns the next displayable field after firstField in form order, or null once the walk
    // runs past the end of fieldList. When an entry is not displayable, the method recurses from
    // that entry, so a run of hidden fields is skipped one entry at a time.
    FormField2 findNextField(FormField2 firstField) {
        FormField2 nextField = null;
        /**
         * Input field is not part of a section
         */
        if (!(firstField instanceof SectionViewField)) {
            // Top-level case: the field is located by selector, so the first entry with a matching
            // selector wins.
            for (int i = 0; i < fieldList.size(); i++) {
                FormField2 formField = fieldList.get(i);
                if (formField.getSelector() != null && formField.getSelector().equals(firstField.getSelector())) {
                    // If the matching entry is the last one in the list, nothing is assigned and
                    // null is returned.
                    int nextFieldPosition = i + 1;
                    if (nextFieldPosition < fieldList.size()) {
                        if (!(fieldList.get(nextFieldPosition) instanceof SectionViewField)) {
                            if (isFieldDisplayable(fieldList.get(nextFieldPosition))) {
                                nextField = fieldList.get(nextFieldPosition);
                            } else {
                                nextField = findNextField(fieldList.get(nextFieldPosition));
                            }
                        } else {
                            // Stepping into a section means taking the first field of its first
                            // instance only; the loop breaks after one pass.
                            SectionViewField groupedField = (SectionViewField) fieldList.get(nextFieldPosition);
                            if (groupedField.getInstanceFieldsMap().size() > 0) {
                                for (int instanceNo : groupedField.getInstanceFieldsMap().keySet()) {
                                    if (isFieldDisplayable(groupedField.getInstanceFieldsMap().get(instanceNo).get(0))) {
                                        nextField = groupedField.getInstanceFieldsMap().get(instanceNo).get(0);
                                    } else {
                                        nextField = findNextField(groupedField.getInstanceFieldsMap().get(instanceNo).get(0));
                                    }
                                    break;
                                }
                            } else {
                                // A section with no instances is skipped by recursing from the
                                // section entry itself, which lands in the selector-less branch
                                // below.
                                nextField = findNextField(fieldList.get(nextFieldPosition));
                            }
                        }
                        break;
                    }
                }
            }
        } else if (firstField instanceof SectionViewField) {
            /**
             * Input field belongs to a section instance
             */
            if (firstField.getSelector() != null) {
                // Section-field case: the parent is the top-level SectionViewField with the same
                // sectionSpecId. parentFieldIndex records its position so the walk can leave the
                // section afterwards.
                SectionViewField groupedField = (SectionViewField) firstField;
                SectionViewField parentGroup = null;
                int parentFieldIndex = 0;
                for (int i = 0; i < fieldList.size(); i++) {
                    if (fieldList.get(i) instanceof SectionViewField) {
                        SectionViewField tempGroupedField = ((SectionViewField) fieldList.get(i));
                        if (tempGroupedField.getSectionSpecId() != null && tempGroupedField.getSectionSpecId().equals(groupedField.getSectionSpecId())) {
                            parentGroup = tempGroupedField;
                            parentFieldIndex = i;
                            break;
                        }
                    }
                }
                // The parent's map holds the field list of each instance, keyed by the instance id
                // carried on the field.
                List<SectionViewField> sectionViewFields = parentGroup.getInstanceFieldsMap().get(groupedField.getSectionInstanceId());
                if (sectionViewFields != null && sectionViewFields.size() > 0) {
                    for (int i = 0; i < sectionViewFields.size(); i++) {
                        FormField2 formField = sectionViewFields.get(i);
                        if (formField.getSelector() != null && formField.getSelector().equals(firstField.getSelector())) {
                            int nextFieldPosition = i + 1;
                            // If a later field exists in the same instance, it is the candidate;
                            // otherwise the walk moves to the next instance or out of the section.
                            if (nextFieldPosition < sectionViewFields.size()) {
                                if (sectionViewFields.get(nextFieldPosition) instanceof SectionViewField) {
                                    if (isFieldDisplayable(sectionViewFields.get(nextFieldPosition))) {
                                        nextField = sectionViewFields.get(nextFieldPosition);
                                    } else {
                                        nextField = findNextField(sectionViewFields.get(nextFieldPosition));
                                    }
                                    break;
                                }
                            } else {
                                // Scans the instance ids in map order. It records the id that
                                // follows the current one and the largest id. For example, ids [0,
                                // 1, 2] with current 1 give next 2 and largest 2.
                                boolean isNextInstanceFound = false;
                                int lastInstanceNo = 0;
                                int nextInstanceNo = -1;
                                for (int instanceId : parentGroup.getInstanceFieldsMap().keySet()) {
                                    if (isNextInstanceFound) {
                                        nextInstanceNo = instanceId;
                                        isNextInstanceFound = false;
                                    }
                                    if (Utils.areEqual(groupedField.getSectionInstanceId(), instanceId)) {
                                        isNextInstanceFound = true;
                                    }
                                    if (instanceId > lastInstanceNo) {
                                        lastInstanceNo = instanceId;
                                    }
                                }
                                // If the current instance is below the largest id, the walk
                                // continues at the first field of the following instance.
                                // Otherwise this was the last instance, and the walk continues at
                                // the entry after the section in fieldList.
                                if (groupedField.getSectionInstanceId() < lastInstanceNo) {
                                    List<SectionViewField> nextSectionViewFields = parentGroup.getInstanceFieldsMap().get(nextInstanceNo);
                                    if (nextSectionViewFields != null && nextSectionViewFields.size() > 0) {
                                        if (isFieldDisplayable(nextSectionViewFields.get(0))) {
                                            nextField = nextSectionViewFields.get(0);
                                        } else {
                                            nextField = findNextField(nextSectionViewFields.get(0));
                                        }
                                    }
                                } else {
                                    // Leaving the section follows the same rules as the top-level
                                    // case: a plain field is returned or skipped, and a section is
                                    // entered at its first instance.
                                    int nextFieldPosition2 = parentFieldIndex + 1;
                                    if (nextFieldPosition2 < fieldList.size()) {
                                        if (!(fieldList.get(nextFieldPosition2) instanceof SectionViewField)) {
                                            if (isFieldDisplayable(fieldList.get(nextFieldPosition2))) {
                                                nextField = fieldList.get(nextFieldPosition2);
                                            } else {
                                                nextField = findNextField(fieldList.get(nextFieldPosition2));
                                            }
                                        } else {
                                            SectionViewField groupedField2 = (SectionViewField) fieldList.get(nextFieldPosition2);
                                            if (groupedField2.getInstanceFieldsMap().size() > 0) {
                                                for (int instanceNo : groupedField2.getInstanceFieldsMap().keySet()) {
                                                    if (isFieldDisplayable(groupedField2.getInstanceFieldsMap().get(instanceNo).get(0))) {
                                                        nextField = groupedField2.getInstanceFieldsMap().get(instanceNo).get(0);
                                                    } else {
                                                        nextField = findNextField(groupedField2.getInstanceFieldsMap().get(instanceNo).get(0));
                                                    }
                                                    break;
                                                }
                                            } else {
                                                nextField = findNextField(fieldList.get(nextFieldPosition2));
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                /**
                 * Section field without a selector: look it up in the top-level list
                 */
                for (int i = 0; i < fieldList.size(); i++) {
                    // Section entry without a selector: it is matched by equals in fieldList, and
                    // the entry after it is returned, or recursed from when it is not displayable.
                    if (fieldList.get(i).equals(firstField)) {
                        int nextFieldPosition = i + 1;
                        if (nextFieldPosition < fieldList.size()) {
                            if (isFieldDisplayable(fieldList.get(nextFieldPosition))) {
                                nextField = fieldList.get(nextFieldPosition);
                            } else {
                                nextField = findNextField(fieldList.get(nextFieldPosition));
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Null means no later field was found, either because the end was reached or because the
        // selector matched nothing.
        return nextField;
    }

}
