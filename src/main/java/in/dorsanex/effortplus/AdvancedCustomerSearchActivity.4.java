/*
 * Loads one customer row through a cursor loader, fills the edit inputs from it, and builds a list
 * of FormField2 items from field specs. The items in `fields` are then used to format display
 * values, feed lookup filter criteria from other fields, track which fields a formula depends on,
 * and move focus from field to field, stepping through section instances. Shared state holds all
 * of this together: `customerId` and `formSpecId` key every store query, and `activeField` and
 * `saveTiming` carry focus and validation mode between calls. `attachmentList` and `formValues`
 * must be set before `createItems` runs, and `fields` must be filled before any lookup or focus
 * method is used.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprNameCollector;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.SectionViewField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Besides the loader callbacks, the activity receives focus, time, date and click callbacks, and
 * the `Q0` and `T` callbacks below.
 */
public class AdvancedCustomerSearchActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                            View.OnFocusChangeListener,
                                                                            TimePickerDialog.OnTimeSetListener,
                                                                            TabLayout.c_2,
                                                                            View.OnClickListener,
                                                                            DatePickerDialog.OnDateSetListener,
                                                                            androidx.core.app.a_2.c_2 {

    /**
     * Log tag used when interrupting the previous background worker fails.
     */
    private static final String TAG = "AdvCustomerSearch";

    private EntityDao countryLookup;
    private DataSourceResponseMappingDao categoryLookup;
    private EmployeeDao employeeLookup;
    private VisibilityCriteriaStore brandLookup;

    /**
     * Form spec id used to query visibility and filtering criteria for this form.
     */
    private long formSpecId;
    /**
     * Category list; when it is empty or null, the type section is hidden in `onLoadFinished`.
     */
    private List<CustomerType> categories;

    private CustomerFieldStore configStore;
    private FormFileRepository attachmentStore;
    /**
     * When true, `createItems` records on each item whether filtering depends on other fields or
     * drives other fields.
     */
    boolean autoRefreshOnEdit;
    /**
     * When true, `createItems` loads each item's visibility criteria of type 1.
     */
    boolean visibilityCriteriaEnabled;
    private ListFilteringCriteriaDao addressStore;

    /**
     * `onLoadFinished` copies customer data into the inputs only when this is true.
     */
    private boolean editMode;
    private CustomerRepository customerStore;
    private SectionFileStore fieldRenderer;
    private FieldValueSpecDao contactLookup;
    private FieldsDao entityRepository;
    /**
     * Local customer id, stamped on every item as its local form id and used to find stored field
     * values and pending media.
     */
    private long customerId;
    private CustomerTypeDao customerTypeRepository;
    /**
     * Both customer copies are built from the same cursor row, and each is rebuilt only when it is
     * null or reports `needsReload`.
     */
    private Customer originalCustomer;
    private Customer currentCustomer;
    private String customerLabel;
    private SectionFieldValueStore customerHelper;
    private FormRepository customerFormStore;

    /**
     * Values applied to every item by `applyFormValues` in `createItems`.
     */
    private ArrayList<FormField> formValues;

    /**
     * Only its size is used here, to size the list that `createItems` returns, so it must not be
     * null at that point.
     */
    private List<SectionSpec> attachmentList;

    /**
     * Ordered top-level items. A SectionViewField entry acts as a section container whose instance
     * map holds the per-instance field lists walked by `findNextField`.
     */
    private ArrayList<FormField2> fields;

    private View sectionSevenView;

    private EditText firstNameInput;
    private EditText emailEdit;
    private EditText areaField;
    private EditText faxEdit;
    private EditText addressInput;
    private EditText emailInput;
    private EditText nameInput;
    private EditText cityInput;
    private EditText ageInput;
    private EditText cityEdit;
    private EditText customerNameEdit;
    private EditText creditEdit;
    private Spinner typeSpinner;
    private EditText limitEdit;
    private EditText addressEdit;
    private EditText countryEdit;
    private EditText emailEdit2;
    private EditText districtField;
    private EditText ownerEdit;
    private EditText balanceEdit;
    /**
     * At most one worker is kept; `startFileTransferIfNeeded` interrupts the old one before
     * starting a new one.
     */
    private BackgroundWorker syncThread;

    /**
     * Target of the last focus move, set by `focusField` and read by `requestFieldFocus`.
     */
    FormField2 activeField;
    /**
     * With AfterSaveButtonClick, `refreshValidation` passes true as the third validity argument.
     */
    SaveTiming saveTiming;
    AlertDialog alertDialog;

    /**
     * Passed to `showData`; only FromNormal is used in the code shown.
     */
    enum RefreshSource {
	FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual,
	FromExpandCollapseAll
    }

    public enum SaveTiming {AfterSaveButtonClick, BeforeSaveButtonClick};

    /**
     * Builds display text for a field by branching on its type. Id-valued types resolve their id
     * through a store, and typed values are formatted. When no branch returns, the raw value is
     * returned. Any RuntimeException, such as a non-numeric id reaching `parseLong`, yields an
     * empty string.
     */
    public String formatValue(FormField2 field) {
	try {
	    // Types 7, 25, 15 and 14 need a non-empty id; with an empty id they fall through to the
	    // value branches and usually return the raw value.
	    if (field.getType() == 7 && !TextUtils.isEmpty(field.getIdValue())) {
		return customerStore.getCustomerName(Long.parseLong(field.getIdValue()));
	    } else if (field.getType() == 25 && !TextUtils.isEmpty(field.getIdValue())) {
		return customerFormStore.getFormLabel(Long.parseLong(field.getIdValue()));
	    } else if (field.getType() == 15 && !TextUtils.isEmpty(field.getIdValue())) {
		return employeeLookup.getEmployeeName(Long.parseLong(field.getIdValue()));
	    } else if (field.getType() == 14 && !TextUtils.isEmpty(field.getIdValue())) {
		return countryLookup.getEntityName(Long.parseLong(field.getIdValue()));
	    } else if (field.getType() == 25 && !TextUtils.isEmpty(field.getIdValue())) {
		return customerFormStore.getFormLabel(Long.parseLong(field.getIdValue()));
	    } else if (field.getType() == 17) {
		// Comma-separated ids are resolved one by one. For example, "12, 15" is split and trimmed
		// to 12 and 15, each is named by `getEntityName`, and the names are joined with ", ".
		String filter = field.getIdValue();
		if (!TextUtils.isEmpty(filter)) {
		    String[] values = filter.split(",");
		    ArrayList<String> newValues = new ArrayList<String>();
		    for (int count = 0; count < values.length; count++) {
			values[count] = values[count].trim();
			newValues.add(countryLookup.getEntityName(Long.parseLong(values[count])));
		    }
		    return(TextUtils.join(", ", newValues));
		} else {
		    return(null);
		}
	    } else if(field.getType() == 28) {
			return field.getValue();
	    }else if ((field.getType() == 12) || (field.getType() == 13)) {
		if (!TextUtils.isEmpty(field.getIdValue())) {
		    return field.getIdValue();
		} else {
		    return field.getValue();
		}
	    } else if (!TextUtils.isEmpty(field.getValue())) {
		if (field.getType() == 3) {
		    return AppUtils.getDateFormat(this).format(AppUtils.parseDate(field.getValue()));
		} else if (field.getType() == 4) {
		    // Only a string that `parseBoolean` accepts as true gives "Yes"; every other string
		    // gives "No".
		    return(Boolean.parseBoolean(field.getValue()) ? "Yes" : "No");
		} else if (field.getType() == 5) {
		    // Section fields take option labels from `customerHelper`, and top-level fields take
		    // them from `contactLookup`.
		    if (field instanceof SectionViewField) {
			return customerHelper.getValueLabel(Long.parseLong(field.getValue()));
		    } else {
			return contactLookup.getValueLabel(Long.parseLong(field.getValue()));
		    }
		} else if (field.getType() == 6) {
		    if (field instanceof SectionViewField) {
			String filter = field.getValue();
			if (!TextUtils.isEmpty(filter)) {
			    String[] values = filter.split(",");
			    ArrayList<String> newValues = new ArrayList<String>();
			    for (int count = 0; count < values.length; count++) {
				values[count] = values[count].trim();
				newValues.add(customerHelper.getValueLabel(Long.parseLong(values[count])));
			    }
			    return(TextUtils.join(", ", newValues));
			} else {
			    return(null);
			}
		    } else {
			String filter = field.getValue();
			if (!TextUtils.isEmpty(filter)) {
			    String[] values = filter.split(",");
			    ArrayList<String> newValues = new ArrayList<String>();
			    for (int count = 0; count < values.length; count++) {
				values[count] = values[count].trim();
				newValues.add(contactLookup.getValueLabel(Long.parseLong(values[count])));
			    }
			    return(TextUtils.join(", ", newValues));
			} else {
			    return(null);
			}
		    }
		} else if (field.getType() == 11) {// TIME
		    String value = field.getValue();
		    // Expects an "HH:MM" string. For "09:30", hours come from characters 0–2 (9) and
		    // minutes from 3–5 (30). A value shorter than five characters throws and returns "".
		    int hours = Integer.parseInt(value.substring(0, 2));
		    int minutes = Integer.parseInt(value.substring(3, 5));
		    return AppUtils.getTimeFormat(this).format(AppUtils.makeTime(hours, minutes));
		} else if (field.getType() == 24) {
		    return customerTypeRepository.getTypeName(Integer.parseInt(field.getValue()));
		}
	    }
	} catch (RuntimeException e) {
	    return("");
	}
	return(field.getValue());
    }

    /**
     * Creates one FormField2 per spec, in spec order, copying the spec's settings. It then layers
     * in form values, stored values for this customer, and criteria flags.
     */
    @SuppressLint("UseSparseArrays") public ArrayList<FormField2> createItems(List<FieldSpec> fieldSpecs) {
	ArrayList<FormField2> items = new ArrayList<FormField2>(fieldSpecs.size() + attachmentList.size());

	for (FieldSpec field : fieldSpecs) {
	    FormField2 item = new FormField2();
	    item.setFormSpecId(field.getFormSpecId());
	    item.setFieldSpecId(field.getFieldSpecId());
	    // Ties the item to the loaded customer so its stored value can be found by
	    // `findFieldBySpecId`.
	    item.setLocalFormId(customerId);

	    item.setType(field.getFieldType());
	    item.setTypeExtra(field.getFieldTypeExtra());
	    item.setComputed(field.getComputedField());
	    item.setEnabledBarcode(field.getBarcodeField());
	    item.setFormula(field.getFormula());
	    item.setSelector(field.getSelector());
	    item.setLabel(field.getFieldLabel());
	    item.setIdentifier(field.getIdentifier());
	    item.setRequired(field.getRequired());
	    item.setDisplayOrder(field.getDisplayOrder());
	    item.setPageId(field.getPageId());
	    item.setVisible(field.getVisible());
	    item.setEditable(field.getEditable());
	    item.setRemoteField(field.getRemoteField());
	    item.setMinValue(field.getMinValue());
	    item.setMaxValue(field.getMaxValue());
	    item.setDefaultField(field.getDefaultField());
	    // Starts black; `applyValidationColor` later switches the color to red for invalid data.
	    item.setColor(getResources().getColor(in.dorsanex.siemens.R.color.black));
	    item.setFieldSpecUniqueId(field.getUniqueId());

	    item.setTypeExtraForm(field.getTypeExtraForm());

	    item.setSearchableField(field.getSearchableField());


	    // Identifier fields become visible to the client only when the spec says so; otherwise the
	    // flag is left as set by FormField2. Non-identifier fields are always marked FALSE.
	    if ((field.getIdentifier() != null) && field.getIdentifier()) {
		if ((field.getVisibleForClient() != null) && field.getVisibleForClient()) {
		    item.setVisibleForClient(Boolean.TRUE);
		}
	    } else {
		item.setVisibleForClient(Boolean.FALSE);
	    }

	    // Form values are applied first, so the stored local and remote values set just below are
	    // written after them.
	    applyFormValues(item, formValues);

	    // Looks for a value already stored for this customer and spec; when one is found, its
	    // local id becomes the item's field id.
	    FormField formField = this.entityRepository.findFieldBySpecId(this.customerId,
									  field.getFieldSpecId());
	    if (formField != null) {
		item.setLocalValue(formField.getLocalValue());
		item.setRemoteValue(formField.getRemoteValue());
		item.setFieldId(formField.getLocalId());
	    }

	    if (visibilityCriteriaEnabled) {
		item.setVisibilityDependsOnOtherFields(brandLookup.hasCriteriaOfType(item, 1));
		if (item.isVisibilityDependsOnOtherFields()) {
		    item.setVisibilityCriterias(brandLookup.getCriteriaListByType(item, 1));
		}
		// Marks whether any criteria in the form name this field, so that changing it can trigger
		// re-evaluation of other fields.
		item.setVisibilityOfOtherFieldsDependsOnThis(brandLookup.hasCriteriaForTarget(formSpecId, item.getFieldName()));
	    }

	    if (autoRefreshOnEdit) {
		item.setFilteringDependsOnOtherFields(addressStore.existsByFormSpecTypeAndField(item, 1));
		item.setFilteringOfOtherFieldsDependsOnThis(addressStore.existsByFormSpecAndReference(formSpecId, item.getFieldName()));
	    }

	    // Both criteria results start true; nothing in this method turns them off.
	    item.setItEnabledByCriteria(true);
	    item.setItVisibleByCriteria(true);

	    items.add(item);
	}
	return(items);
    }

    /**
     * Re-checks a single item and recolors it. The third argument becomes true only once saving
     * has begun the after-click phase.
     */
    void refreshValidation(FormField2 item) {
	applyValidationColor(checkFieldValidity(item, false, (saveTiming == SaveTiming.AfterSaveButtonClick)), item);
    }

    /**
     * Returns this field's filter criteria of the given type, each filled with the current value
     * of the field it names. Form values are recalculated first so the copied values are current.
     * A criterion whose named field is missing, or whose needed id is empty, gets null.
     */
    protected List<FilterCriteria> loadLookupValues(FormField2 item, int type, Integer currentInstanceId) {
	FormField2 tempItem = null;
	String fieldValue = null;
	recalculateFormValues(false);
	List<FilterCriteria> criteriaList = addressStore.getByFormSpecIdTypeAndFieldSpecId(formSpecId,
										    item.getFieldSpecId(),
										    type);
	if (criteriaList != null) {
	    for (FilterCriteria criteria : criteriaList) {
		if (!TextUtils.isEmpty(criteria.getFieldName())) {
		    // Passing the current instance id keeps lookups inside the same section instance when
		    // one is given.
		    tempItem = findFieldByName(criteria.getFieldName(), currentInstanceId);
		    fieldValue = null;
		    if (tempItem != null) {
			FormField2 dependentItem = tempItem;
			int dependentItemType = dependentItem.getType();
			// Types 3 and 4 pass their raw stored value rather than formatted text.
			if ((dependentItemType == 3)
			|| (dependentItemType == 4)) {
			    fieldValue = dependentItem.getValue();
			} else if (dependentItemType == 7) {
			    if (!TextUtils.isEmpty(dependentItem.getIdValue())) {
				// Id types pass the server-side id as text. For example, idValue "42" sends the
				// result of `getRemoteId(42)` concatenated with "".
				fieldValue = customerStore.getRemoteId(Long.parseLong(dependentItem.getIdValue())) +"";
			    }
			} else if (dependentItemType == 15) {
			    if (!TextUtils.isEmpty(dependentItem.getIdValue())) {
				fieldValue = employeeLookup.getRemoteId(Long.parseLong(dependentItem.getIdValue())) +"";
			    }
			} else if (dependentItemType == 11) {
			    fieldValue = dependentItem.getValue();
			}else if(dependentItemType == 14){
			    EntityFieldSpec entityField = EntityFieldSpecDao.getInstance(getApplicationContext()).getCached(criteria.getEntityFieldSpecId());
			    FieldSpec fieldSpec = FieldSpecDao.getInstance(getApplicationContext()).getCachedFieldSpec(criteria.getFieldSpecId());
			    FieldSpec sectionField = SectionFieldDao.getInstance(getApplicationContext()).getFieldSpecById(criteria.getFieldSpecId());
			    // Sends the entity label only when the criterion's entity field and its form or
			    // section field spec are all type 14; otherwise it sends the formatted display
			    // text.
			    if(!TextUtils.isEmpty(dependentItem.getIdValue()) && entityField.getEntityFieldType() == 14
				&& ((fieldSpec != null && fieldSpec.getFieldType() == 14)
				|| ((sectionField != null && sectionField.getFieldType() == 14)))){
				fieldValue = countryLookup.getEntityLabel(Long.parseLong(dependentItem.getIdValue())) +"";
			    }else{
				fieldValue = formatValue(dependentItem);
			    }
			}
			else {
			    fieldValue = formatValue(dependentItem);
			}
		    }
		    // Overwrites the criterion's value in place, so callers see the updated objects in the
		    // returned list.
		    criteria.setValue(fieldValue);
		}
	    }
	}
	return(criteriaList);
    }

    /**
     * Recalculation must come before checking so the checks see the recalculated values.
     */
    void resetAndRefresh(FormField2 item) {
	recalculateFormValues(false);
	checkAllFields();
    }

    /**
     * Runs the expression through the ANTLR lexer, token stream and parser from the `expression`
     * rule. It then visits the tree with ExprNameCollector, whose result is cast unchecked to a
     * set of referenced names.
     */
    Set<String> parseFieldReferences(String expression) {
        ANTLRInputStream input = new ANTLRInputStream(expression);
        ExprLexer lexer = new ExprLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ExprParser parser = new ExprParser(tokens);
        ExprParser.ExpressionContext tree = parser.expression();
        return((Set) new ExprNameCollector().visit(tree));
    }

    /**
     * Both valid outcomes turn the item black and Invalid turns it red. Any other result keeps the
     * current color, and the color is then pushed to the views.
     */
    void applyValidationColor(EffortApplication.ValidationResult result, FormField2 item) {
	if (result == EffortApplication.ValidationResult.ValidWithData) {
	    item.setColor(getResources().getColor(in.dorsanex.siemens.R.color.black));
	} else if (result == EffortApplication.ValidationResult.ValidWithoutData) {
	    item.setColor(getResources().getColor(in.dorsanex.siemens.R.color.black));
	} else if (result == EffortApplication.ValidationResult.Invalid) {
	    item.setColor(getResources().getColor(in.dorsanex.siemens.R.color.red));
	}
	applyTextColors(item);
    }

    // Finds the field after the given one that should take focus next, stepping into and out of section instances.
    FormField2 findNextField(FormField2 item) {
	// Top-level items and section-instance items are located by different rules.
	boolean isSectionField = item instanceof SectionViewField;
	if (!isSectionField) {
	    // Matches on field name, so the first item in `fields` with that name is treated as the
	    // current one.
	    for (int position = 0; position < fields.size(); position++) {
		FormField2 current = fields.get(position);
		if (current.getFieldName() != null && current.getFieldName().equals(item.getFieldName())) {
		    int nextPosition = position + 1;
		    if (nextPosition < fields.size()) {
			if (!(fields.get(nextPosition) instanceof SectionViewField)) {
			    // Items that are not renderable are skipped by recursing from them, which repeats
			    // the search one position further.
			    if (isRenderable(fields.get(nextPosition))) {
				return(fields.get(nextPosition));
			    }
			    return(findNextField(fields.get(nextPosition)));
			}
			SectionViewField section = (SectionViewField) fields.get(nextPosition);
			// An empty section is skipped by recursing from the section itself, which then moves
			// past it.
			if (section.getSectionInstances().size() <= 0) {
			    return(findNextField(fields.get(nextPosition)));
			}
			// Enters the section at the first field of the first instance in key iteration order.
			Iterator<Integer> iterator = section.getSectionInstances().keySet().iterator();
			if (iterator.hasNext()) {
			    int instanceId = iterator.next();
			    FormField2 first = (FormField2) ((List) section.getSectionInstances().get(instanceId)).get(0);
			    if (isRenderable(first)) {
				return(first);
			    }
			    return(findNextField(first));
			}
		    }
		}
	    }
	} else {
	    // Finds the containing section in `fields` by matching the section spec id.
	    if (item.getFieldName() != null) {
		SectionViewField sectionItem = (SectionViewField) item;
		int sectionPosition = 0;
		SectionViewField parentSection;
		while (true) {
		    if (sectionPosition >= fields.size()) {
			parentSection = null;
			sectionPosition = 0;
			break;
		    }
		    if (fields.get(sectionPosition) instanceof SectionViewField) {
			parentSection = (SectionViewField) fields.get(sectionPosition);
			if (parentSection.getSectionSpecId() != null
			    && parentSection.getSectionSpecId().equals(sectionItem.getSectionSpecId())) {
			    break;
			}
		    }
		    sectionPosition++;
		}
		List<SectionViewField> instanceFields = (List) parentSection.getSectionInstances().get(sectionItem.getSectionInstanceId());
		if (instanceFields != null && instanceFields.size() > 0) {
		    for (int position = 0; position < instanceFields.size(); position++) {
			FormField2 current = instanceFields.get(position);
			if (current.getFieldName() != null && current.getFieldName().equals(item.getFieldName())) {
			    int nextPosition = position + 1;
			    if (nextPosition < instanceFields.size()) {
				if (instanceFields.get(nextPosition) instanceof SectionViewField) {
				    if (isRenderable(instanceFields.get(nextPosition))) {
					return(instanceFields.get(nextPosition));
				    }
				    return(findNextField(instanceFields.get(nextPosition)));
				}
			    } else {
				// Scans the instance keys. The key that follows the current instance becomes
				// `nextInstanceId`, and the largest key becomes `lastInstanceId`. For example,
				// with keys 1, 3, 7 and the current instance 3, the next is 7 and the last is 7.
				int nextInstanceId = -1;
				int lastInstanceId = 0;
				boolean takeNext = false;
				for (Integer instanceId : parentSection.getSectionInstances().keySet()) {
				    if (takeNext) {
					nextInstanceId = instanceId;
					takeNext = false;
				    }
				    if (AppUtils.areEqual(sectionItem.getSectionInstanceId(), instanceId)) {
					takeNext = true;
				    }
				    if (instanceId > lastInstanceId) {
					lastInstanceId = instanceId;
				    }
				}
				// When a later instance exists, focus moves to that instance's first field;
				// otherwise it leaves the section for the item after it.
				if (sectionItem.getSectionInstanceId() < lastInstanceId) {
				    List<SectionViewField> nextInstanceFields = (List) parentSection.getSectionInstances().get(nextInstanceId);
				    if (nextInstanceFields != null && nextInstanceFields.size() > 0) {
					if (isRenderable(nextInstanceFields.get(0))) {
					    return(nextInstanceFields.get(0));
					}
					return(findNextField(nextInstanceFields.get(0)));
				    }
				} else {
				    // The item directly after the containing section is handled the same way as in
				    // the top-level branch: a plain item, or the first instance of a non-empty
				    // section.
				    int afterSection = 1 + sectionPosition;
				    if (afterSection < fields.size()) {
					if (!(fields.get(afterSection) instanceof SectionViewField)) {
					    if (isRenderable(fields.get(afterSection))) {
						return(fields.get(afterSection));
					    }
					    return(findNextField(fields.get(afterSection)));
					}
					SectionViewField nextSection = (SectionViewField) fields.get(afterSection);
					if (nextSection.getSectionInstances().size() <= 0) {
					    return(findNextField(fields.get(afterSection)));
					}
					Iterator<Integer> iterator = nextSection.getSectionInstances().keySet().iterator();
					if (iterator.hasNext()) {
					    int instanceId = iterator.next();
					    FormField2 first = (FormField2) ((List) nextSection.getSectionInstances().get(instanceId)).get(0);
					    if (isRenderable(first)) {
						return(first);
					    }
					    return(findNextField(first));
					}
				    }
				}
			    }
			}
		    }
		}
		return(null);
	    }
	    // Section items with no field name are matched by equality against the top-level list.
	    for (int index = 0; index < fields.size(); index++) {
		if (fields.get(index).equals(item)) {
		    int nextPosition = index + 1;
		    if (nextPosition < fields.size()) {
			if (isRenderable(fields.get(nextPosition))) {
			    return(fields.get(nextPosition));
			}
			return(findNextField(fields.get(nextPosition)));
		    }
		}
	    }
	}
	return(null);
    }

    /**
     * Redraws the items with FromNormal and then recalculates the form values.
     */
    @Override public void Q0(TabLayout.f_2 tab) {
	showData(false, true, in.dorsanex.effortplus.AdvancedCustomerSearchActivity.RefreshSource.FromNormal, false);
	recalculateFormValues(false);
    }

    /**
     * Same redraw and recalculation as `Q0`.
     */
    @Override public void T(TabLayout.f_2 tab) {
	showData(false, true, in.dorsanex.effortplus.AdvancedCustomerSearchActivity.RefreshSource.FromNormal, false);
	recalculateFormValues(false);
    }

    /**
     * The view tag may hold a stale copy, so the live item is found again by name, using the
     * instance id for section fields. A view with no tag returns null.
     */
    FormField2 getItemFromView(View view) {
	FormField2 item = (FormField2)view.getTag();
	Integer currentInstanceId = null;
	if (item != null) {
	    if (item instanceof SectionViewField) {
		currentInstanceId = ((SectionViewField)item).getSectionInstanceId();
	    }
	    item = findFieldByName(item.getFieldName(), currentInstanceId);
	}
	return(item);
    }

    /**
     * Moves focus to the item after the given one. When the next input is not an EditText, the
     * soft keyboard is hidden from this view's window. With no next item, `activeField` becomes
     * null and nothing is focused.
     */
    void focusField(View view, FormField2 item) {
	FormField2 nextField = findNextField(item);
	activeField = nextField;
	if (activeField != null) {
	    if ((activeField.getInputView() != null) && !(activeField.getInputView() instanceof EditText)) {
		InputMethodManager imm = (InputMethodManager)view.getContext()
		    .getSystemService(view.getContext().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	    requestFieldFocus();
	}
    }

    /**
     * Types 12, 13 and 18 focus their group view instead of their input view, but an input view
     * must still exist. The `hasFocus` checks avoid re-requesting focus that is already held.
     */
    void requestFieldFocus() {
	if ((activeField != null) && (activeField.getInputView() != null)) {
	    if ((activeField.getType() == 12)
			    || activeField.getType() == 13
			    || activeField.getType() == 18) {
		if (activeField.getGroupView() != null) {
		    activeField.getGroupView().setFocusable(true);
		    if (!activeField.getGroupView().hasFocus()) {
			activeField.getGroupView().requestFocus();
			activeField.getGroupView().requestFocusFromTouch();
		    }
		}
	    } else {
		activeField.getInputView().setFocusable(true);
		if (!activeField.getInputView().hasFocus()) {
		    activeField.getInputView().requestFocus();
		    activeField.getInputView().requestFocusFromTouch();
		}
	    }
	}
    }

    /**
     * Returns true when sync is enabled and allowed and either store has pending transfers for
     * this customer. Pending items are counted only if they may go over mobile data when that is
     * allowed. It then restarts the worker and starts the transfer service if it is not already
     * running.
     */
    public boolean startFileTransferIfNeeded() {
	boolean mobileDataAllowed = AppUtils.isMobileDataAllowed(getApplicationContext());
	boolean pendingTransfer = ((AppUtils.isSyncEnabled(getApplicationContext())
					&& AppUtils.isSyncAllowed(getApplicationContext(), false))
				    && (attachmentStore.hasPendingMedia(getApplicationContext(), customerId, mobileDataAllowed)
						|| fieldRenderer.hasPendingTransfers(getApplicationContext(), customerId, mobileDataAllowed)));
	if (pendingTransfer) {
	    if (syncThread != null) {
		try {
		    // Failures while interrupting the old worker are only logged, so a new worker is
		    // always started.
		    syncThread.interrupt();
		} catch (SecurityException e) {
		    EffortApplication.log(TAG, syncThread.getId() + " security exception");
		} catch (Exception e) {
		    EffortApplication.log(TAG, syncThread.getId() + " exception");
		}
	    }
	    syncThread = new BackgroundWorker();
	    syncThread.start();
	    // True is returned even when the service is already running, because a transfer is still
	    // pending.
	    if (AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
		return(true);
	    }
	    Intent intent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
	    BackgroundFileTransferService.enqueue(this.getApplicationContext(), intent);
	    return(true);
	}
	return(false);
    }

    /**
     * Builds a map from each formula reference to the current value of the field it names. It
     * returns true and stores the map when the map differs from the item's stored one, and false
     * when they are the same.
     */
    boolean applyDependentValues(FormField2 item) {
	boolean result = true;
	String expression = item.getFormula();
	HashMap<String, String> calculatedFieldValues = new HashMap<String, String>();
	Set<String> fieldRefs = parseFieldReferences(expression);
	if (fieldRefs != null) {
	    for (String fieldRef : fieldRefs) {
		// The part of the reference before the first "_" is the field name, and the full reference
		// is kept as the map key; for example, "abc_x" looks up "abc" but stores under "abc_x".
		String[] parsedValues = TextUtils.split(fieldRef, "_");
		String checkFieldName = parsedValues[0];
		FormField2 dependentField = null;
		if (item instanceof SectionViewField) {
		    // Within a section item, names starting with "S" are looked up in the same instance,
		    // and all other names at top level.
		    if (checkFieldName.startsWith("S")) {
			dependentField = findFieldByName(checkFieldName, ((SectionViewField)item).getSectionInstanceId());
		    } else {
			dependentField = findFieldByName(checkFieldName, null);
		    }
		    if (dependentField != null) {
			// Only types 2, 16 and 14 contribute; references to other types are left out of the
			// map.
			if (dependentField.getType() == 2) {
			    calculatedFieldValues.put(fieldRef, dependentField.getValue());
			} else if (dependentField.getType() == 16) {
			    calculatedFieldValues.put(fieldRef, dependentField.getValue());
			} else if (dependentField.getType() == 14) {
			    calculatedFieldValues.put(fieldRef, dependentField.getIdValue());
			}
		    }
		} else {
		    dependentField = findFieldByName(checkFieldName, null);
		    if (dependentField != null) {
			if (dependentField.getType() == 2) {
			    calculatedFieldValues.put(fieldRef, dependentField.getValue());
			} else if (dependentField.getType() == 16) {
			    calculatedFieldValues.put(fieldRef, dependentField.getValue());
			} else if (dependentField.getType() == 14) {
			    calculatedFieldValues.put(fieldRef, dependentField.getIdValue());
			}
		    }
		}
	    }
	    result = !AppUtils.sameFormulaValues(item.getFormulaFieldValues(), calculatedFieldValues);
	    if (result) {
		item.setFormulaFieldValues(calculatedFieldValues);
	    }
	} else {
	    if(item.getValue()!=null)
		item.setFormula(item.getValue());
	}
	return(result);
    }

    /**
     * Fills both customer copies from the first row. Existing copies are kept unless they need a
     * reload, so edits in `currentCustomer` survive loader reloads.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	if ((cursor != null) && cursor.moveToFirst()) {
	    if ((originalCustomer == null) || originalCustomer.needsReload()) {
		originalCustomer = new Customer();
		originalCustomer.loadFromCursor(cursor);
	    }
	    if ((currentCustomer == null) || currentCustomer.needsReload()) {
		currentCustomer = new Customer();
		currentCustomer.loadFromCursor(cursor);
		// Runs only when the current copy was just rebuilt from the cursor.
		refreshCustomerState();
	    }
	    if (editMode) {
		firstNameInput.setText(currentCustomer.getFirstName());
		if (categories != null && categories.size() > 0) {
		    sectionSevenView.setVisibility(View.VISIBLE);
		    if (currentCustomer.getCustomerType() != null) {
			int selection = findCategoryPosition(currentCustomer.getCustomerType());
			// An unknown saved type shows a notice and selects the first spinner entry instead.
			if (selection == -1) {
			    Toast.makeText(this, customerLabel + " type " + currentCustomer.getCustomerType()
					   + " is no longer available. Picking the first available "
					   + customerLabel.toLowerCase() + " type.",
					   Toast.LENGTH_LONG).show();
			    typeSpinner.setSelection(0);
			} else {
			    typeSpinner.setSelection(selection);
			}
		    }
		} else {
		    sectionSevenView.setVisibility(View.GONE);
		}
		selectCountry(currentCustomer.getCountry());
		emailEdit2.setText(currentCustomer.getEmail2());
		districtField.setText(currentCustomer.getDistrict());
		emailEdit.setText(currentCustomer.getEmail());
		cityEdit.setText(currentCustomer.getCity());
		areaField.setText(currentCustomer.getArea());
		countryEdit.setText(currentCustomer.getCountryName());
		ageInput.setText(currentCustomer.getAge());
		addressInput.setText(currentCustomer.getAddressLine());
		faxEdit.setText(currentCustomer.getFax());
		emailInput.setText(currentCustomer.getEmailAddress());
		nameInput.setText(currentCustomer.getName());
		cityInput.setText(currentCustomer.getCityLine());
		addressEdit.setText(currentCustomer.getAddress());
		customerNameEdit.setText(currentCustomer.getCustomerName());
		ownerEdit.setText(currentCustomer.getOwner());
		creditEdit.setText(currentCustomer.getCredit());
		balanceEdit.setText(currentCustomer.getBalance());
		limitEdit.setText(currentCustomer.getLimit());
	    }
	} else {
	    // With no row, blank customers are created only when none exist yet.
	    if (originalCustomer == null) {
		originalCustomer = new Customer();
	    }
	    if (currentCustomer == null) {
		currentCustomer = new Customer();
	    }
	}
	// Section visibility is updated on every load, whether or not a row was found.
	updateSectionVisibility();
    }

}
