package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.CommonHelper;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.db.CommentDao;
import in.dorsanex.effortplus.db.CustomerEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomerFieldStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.dao.CustomerTypeWiseConfigsDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.db.EmployeeGroupDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.db.FileRecordDao;
import in.dorsanex.effortplus.db.FormFieldGroupSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.RichTextFieldStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.UniqueConfigurationDao;
import in.dorsanex.effortplus.dao.UserDefinedCustomerFieldsDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkSubTaskAutoFillStore;
import in.dorsanex.effortplus.interfaces.TrackingController;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldSpec2;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, TrackingController,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        androidx.core.app.a_2.c_2 {

    View rootView;
    Context context;
    private View contentView;

    private boolean editMode;
    private Long employeeFilterId;
    private Long endFilterId;
    boolean captureLocation;

    private SettingsStore settings;

    private long parentRowId;

    Context appContext;
    EmployeeDao employeeStore;

    Handler handler;
    private FormFileRepository attachmentStore4;
    private SectionFileStore mediaStore;

    LinearLayout.LayoutParams childLayoutParams;
    LinearLayout.LayoutParams fieldLayoutParams;
    private boolean canEdit;
    private boolean formReady;
    private Long formId;
    private boolean validationEnabled;

    private FormField2 lastItem;

    private long localCustomerId;

    private WorkSubTaskAutoFillStore jobStore;

    private NoteStore exportManager;
    private RefreshThread downloadThread;
    private DownloadReceiver downloadReceiver;
    private Integer deleteAction = 2;
    private Integer pickAction = 4;
    private Long pickReference;
    private ArrayList<FormField2> pendingItems;
    private Long selectedId;
    private String lastQuery;
    private HashMap<String,Object> formValues=new HashMap<>();

    boolean hasFocusRule;
    private boolean hasFlag;
    boolean hasChildren;
    boolean hasStoredChoices;
    int spinnerCount=0;
    int dropdownCount = 0;
    private int noSelectionIndex = 2;
    private long lastFieldId;
    private long formSpecId;
    private String placeholderText = "";
    private Long dateFieldValue;
    private long formId2;

    private FormSpecDao formSpecStore;
    private UserDefinedCustomerFieldsDao filterStore;
    private FieldSpecDao categoryStore;
    private CustomerTypeWiseConfigsDao calendarHelper;
    private ListFilteringCriteriaDao attachmentRepo;
    private FormFilteringDao attachmentStore3;
    private VisibilityCriteriaStore lockStore;
    private EntityFieldDao entityFieldStore;
    private ColorDependencyDao deviceStore;
    private FormSubmissionStatusDao submissionStatusStore;
    private ActivitySpecDao activitySpecStore;
    private EntityDao entityStore;
    CustomerRepository customerStore;
    private FieldsDao attachmentStore;
    private FormSubmissionDependencyDao submissionDependencyStore;
    private FieldValidationCriteriaDao groupStore;
    private CustomerTypeDao customerTypeStore;
    private TerritoryDao territoryStore;
    private FormFieldGroupSpecDao labelResolver;
    private EmployeeGroupDao employeeGroupStore;
    private CommentDao commentStore;
    private FileRecordDao fileStore;
    private CommonHelper commonHelper;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat,dayFormat;
    private Long parentId;

    FormField2 focusedItem;
    private boolean checkInSummaryMode;
    private boolean customerSummaryEnabled = false;
    private boolean autoFillToday;
    private ArrayList<FormField2> originalFields;
    private HashMap<String, FormField2> fieldsByKey;
    private ArrayList<String> selectedValues;

    private UniqueConfigurationDao choiceStore2;

    private TextView pendingWorkSync;
    private boolean contactPickerEnabled;

    private CustomerEntityFilterDao dataProvider;
    ArrayList<FieldSpec2> fieldValues;
    ArrayList<WorkToSubTaskAutoFillConfiguration> jobRecords;

    private List<FieldSpec> entries;
    private ArrayList<FormField2> sortedItems;

    /**
     * Orders fields by their last updated time, ascending.
     */
    class ElementComparator implements Comparator<FormField2> {
        /**
         * The values are compared explicitly rather than by subtracting them. Subtracting two
         * longs and casting the result to int can overflow and give the wrong sign.
         */
        @Override
        public int compare(FormField2 lhs, FormField2 rhs) {
            // -1 - less than, 1 - greater than, 0 - equal
            long l = (lhs).getLastUpdatedTime();
            long r = (rhs).getLastUpdatedTime();
            if (l > r)
                return 1;
            else if (l < r)
                return -1;
            else
                return 0;
        }

    }

    /**
     * Adds a field to sortedItems at the position given by its visibility order for the current
     * customer type. An order of 0 means the field is left out entirely.
     */
    public void addSorted(FormField2 formField2) {
        Long order = calendarHelper.getVisibilityOrderByUniqueId(formField2.getFieldSpecUniqueId(), employeeFilterId);
        if (order == 0)
            return;
        // The order is stored in lastUpdatedTime because ElementComparator sorts on that value.
        // Any later write to lastUpdatedTime will move the field in sortedItems.
        formField2.setLastUpdatedTime(order);
        sortedItems.add(formField2);
        // The whole list is re-sorted on every add, so n adds cost n sorts. Collections.sort is
        // stable, so fields with equal order keep the order in which they were added.
        Collections.sort(sortedItems, new ElementComparator());
    }
    /**
     * The configured singular label is lowercased and prefixed. With the default label this gives
     * "Pick a employee", because the article never changes to "an".
     */
    String getPickPrompt() {
        String label = settings.getHtmlString("label_employee_singular", "Employee");
        label=label.toLowerCase();
        return "Pick a " + label;
    }


    /**
     * Sets the pick button text and enabled state. With an empty extraCond the text is built from
     * the label, for example "Pick Customer(s)". The button is disabled when the field is
     * computed, has editable 0, the editable argument is 2, the field is protected, or its
     * autofill value is not editable.
     */
    void updatePickButton3(FormField2 field, int editable, String extraCond) {
        Button action = (Button)field.getView();
        if (TextUtils.isEmpty(extraCond)) {
            action.setText("Pick " + field.getLabel() + "(s)");
        } else
            action.setText(extraCond);
        if ((field.getComputed() != null && field.getComputed()) || (field.getEditable()!=null && field.getEditable()==0) || editable==2
                || isProtectedField(field) || (field.getAutofillFieldEditable()!=null && field.getAutofillFieldEditable()==0)) {
            action.setEnabled(false);
        }else
            action.setEnabled(true);

    }
    @Override
    public void completeWorkAction(Long workId, Long taskId,boolean autofillActivity, boolean autofillTask, boolean workExists) {
        updateActionStatus(workId, taskId, autofillActivity, autofillTask,workExists,false);
    }

    /**
     * Builds one summary field for each configured customer attribute of the customer with id
     * endFilterId.
     */
    public void loadFieldValues(){
        CustomerFieldStore customerFieldStore = CustomerFieldStore.getInstance(getContext());
        final Customer selectedCustomer = customerStore.getCustomerById(endFilterId);
        List<CustomerFieldConfig2> calendarConfigs = new ArrayList<>();
        // Customer-type-specific configs are used only when a customer type is set (non-zero) and
        // that type has visible configs. Otherwise the generic check-in summary fields are used.
        // employeeFilterId must not be null here, because longValue() is called on it.
        if(employeeFilterId.longValue()!=0L && calendarHelper.hasVisibleConfigs(employeeFilterId.longValue())){
            calendarConfigs=customerFieldStore.getForCustomerType(employeeFilterId);

        }
        else
            calendarConfigs=customerFieldStore.getCheckInSummaryFields();

        FormField2 formField2;
        for(CustomerFieldConfig2 config2: calendarConfigs){

            // Every summary field is created with type 100, whatever the attribute it shows.
            formField2 = new FormField2();
            formField2.setType(100);

            // Each case copies one customer attribute. An id with no case, such as 25, produces no
            // field at all.
            switch (config2.getCustomerFieldId()){
                case 1:
                    formField2.setRemoteValue(selectedCustomer.getName());
                    addFormItem(formField2,config2);
                    break;
                case 2:
                    formField2.setRemoteValue(selectedCustomer.getAddress());
                    addFormItem(formField2,config2);
                    break;
                case 3:
                    formField2.setRemoteValue(selectedCustomer.getEmail());
                    addFormItem(formField2,config2);
                    break;
                case 4:
                    // A location is shown only when both coordinates are present. For example,
                    // 12.9 and 77.6 give "Latitude: 12.9  Longitude: 77.6", with two spaces before
                    // "Longitude".
                    if(selectedCustomer.getLatitude()!=null && selectedCustomer.getLongitude()!=null)
                        formField2.setRemoteValue("Latitude: "+selectedCustomer.getLatitude()+"  Longitude: " +selectedCustomer.getLongitude());
                    else
                        formField2.setRemoteValue(null);
                    addFormItem(formField2,config2);
                    break;
                case 5:
                    formField2.setRemoteValue(selectedCustomer.getPhone());
                    addFormItem(formField2,config2);
                    break;
                case 6:
                    formField2.setRemoteValue(selectedCustomer.getStreet());
                    addFormItem(formField2,config2);
                    break;
                case 7:
                    formField2.setRemoteValue(selectedCustomer.getArea());
                    addFormItem(formField2,config2);
                    break;
                case 8:
                    formField2.setRemoteValue(selectedCustomer.getLandmark());
                    addFormItem(formField2,config2);
                    break;
                case 9:
                    formField2.setRemoteValue(selectedCustomer.getCity());
                    addFormItem(formField2,config2);
                    break;
                case 10:
                    formField2.setRemoteValue(selectedCustomer.getState());
                    addFormItem(formField2,config2);
                    break;
                case 11:
                    formField2.setRemoteValue(selectedCustomer.getCountry());
                    addFormItem(formField2,config2);
                    break;
                case 12:
                    formField2.setRemoteValue(selectedCustomer.getPincode());
                    addFormItem(formField2,config2);
                    break;
                case 13:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactFirstName());
                    addFormItem(formField2,config2);
                    break;
                case 14:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactLastName());
                    addFormItem(formField2,config2);
                    break;
                case 15:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactTitle());
                    addFormItem(formField2,config2);
                    break;
                case 16:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactPhone());
                    addFormItem(formField2,config2);
                    break;
                case 17:
                    formField2.setRemoteValue(selectedCustomer.getPrimaryContactEmail());
                    addFormItem(formField2,config2);
                    break;
                case 18:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactFirstName());
                    addFormItem(formField2,config2);
                    break;
                case 19:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactLastName());
                    addFormItem(formField2,config2);
                    break;
                case 20:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactTitle());
                    addFormItem(formField2,config2);
                    break;
                case 21:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactPhone());
                    addFormItem(formField2,config2);
                    break;
                case 22:
                    formField2.setRemoteValue(selectedCustomer.getSecondaryContactEmail());
                    addFormItem(formField2,config2);
                    break;
                case 23:
                    // The type, territory and parent names are looked up only when the matching id
                    // is present. Otherwise the value stays null.
                    formField2.setRemoteValue(selectedCustomer.getCustomerTypeId() != null ? customerTypeStore.getNameById(selectedCustomer.getCustomerTypeId()) : null);
                    addFormItem(formField2,config2);
                    break;
                case 24:
                    formField2.setRemoteValue(selectedCustomer.getTerritoryId()!= null ? territoryStore.getTerritoryName(selectedCustomer.getTerritoryId()) : null);
                    addFormItem(formField2,config2);
                    break;
                case 26:
                    formField2.setRemoteValue(selectedCustomer.getParentId() != null ? customerStore.getCustomerNameByRemoteId(selectedCustomer.getParentId()) : null);
                    addFormItem(formField2,config2);
                    break;
            }

        }

    }

    /**
     * Converts field specs into form items in spec order. Group specs are skipped in the first
     * pass. One group item per field group is then inserted by display order.
     */
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField2> buildItems(List<FieldSpec> entries, boolean groupParent) {
        ArrayList<FormField2> items = new ArrayList<>(entries.size());
        FormField2 item;
        FormField saved;
        // This is computed once before the loop, because the check-in summary visibility rule
        // below needs it for every field.
        boolean hasVisible = calendarHelper.hasVisibleConfigs(employeeFilterId);
        for (FieldSpec entry : entries) {
            // Group specs are added separately below
            if(entry.getIsGroupFieldSpec()==1){
                continue;
            }
            item = new FormField2();
            item.setFormSpecId(entry.getFormSpecId());
            item.setFieldSpecId(entry.getFieldSpecId());
            item.setLocalFormId(formId2);
            item.setType(entry.getFieldType());
            item.setTypeExtra(entry.getFieldTypeExtra());
            item.setComputed(entry.getComputedField());
            item.setEnabledBarcode(entry.getBarcodeField());
            item.setFormula(entry.getFormula());
            item.setSelector(entry.getSelector());
            item.setLabel(entry.getFieldLabel());
            item.setIdentifier(entry.getIdentifier());
            item.setRequired(entry.getRequired());
            item.setDisplayOrder(entry.getDisplayOrder());
            item.setPageId(entry.getPageId());
            item.setVisible(entry.getVisible());
            item.setEditable(entry.getEditable());
            item.setMinValue(entry.getMinValue());
            item.setMaxValue(entry.getMaxValue());
            item.setDefaultField(entry.getDefaultField());
            item.setColor(context.getResources().getColor(R.color.black));
            item.setVisibleForClient(entry.getVisibleForClient());
            item.setSkeletonFormFieldSpecId(entry.getSkeletonFormFieldSpecId());
            item.setFieldSpecUniqueId(entry.getUniqueId());
            item.setTypeExtraForm(entry.getFieldTypeExtraForm());
            item.setMediaPickFromGallery(entry.getMediaPickCondition());
            item.setLocationPickCondition(entry.getLocationPickCondition());
            item.setValidationExpr(entry.getValidationExpr());
            item.setValidationErrorMsg(entry.getValidationErrorMsg());

            item.setImageSizeEnabled(entry.getImageSizeEnabled());
            item.setImageSize(entry.getImageSize());
            item.setTextFieldMultiLineValue(entry.getTextFieldMultiLineValue());
            item.setDecimalValueLimit(entry.getDecimalValueLimit());
            item.setFieldVisibility(0);
            item.setVisibleForCreation(entry.getVisibleForCreation());
            item.setRestrictToCaps(entry.getRestrictToCaps());
            item.setEmpGroupIdsForWorkFields(entry.getPickEmployeesFromGroupIds());
            item.setCustomEntityTypeExtra(entry.getFieldTypeExtraCustomEntity());
            item.setIsGroupFieldSpec(entry.getIsGroupFieldSpec());
            item.setFieldGroupIdentifier(entry.getGroupIdentifier());

            item.setRadioButtonCondition(entry.getRadioButtonCondition());
            item.setRadioButtonDefaultValue(entry.getRadioButtonDefaultValue());

            // In check-in summary mode a field is hidden when it is not visible for clients. It is
            // also hidden when the customer type has no visible configs and the field is not
            // marked visible in the summary for parentRowId.
            if (checkInSummaryMode && customerSummaryEnabled) {
                boolean visible = filterStore.isVisibleInCheckInSummary(item.getFieldSpecUniqueId(),parentRowId);
                if (!item.getVisibleForClient()) {
                    item.setVisibleForClient(false);
                } else if(!hasVisible && !visible){
                   item.setVisibleForClient(false);
               }

            }
            item.setUseInComputed(categoryStore.isFormulaUsedInForm(entry.getFormSpecId(), entry.getSelector()));

            // A saved field for this form means the item takes its stored values. Without one, it
            // takes defaults and autofill values.
            saved = attachmentStore.findFieldBySpecId(formId2, entry.getFieldSpecId());
            if (saved != null) {
                if (hasFlag) {
                    // Colour dependencies on this field's own value
                    item.setFormFieldsColorDependsOnOwnFields(deviceStore.hasTypeOneDependency(item.getFieldSpecId()));
                    item.setDependencyType(deviceStore.getDependencyType(item));
                    // Colour dependencies on other fields' values
                    item.setFormFieldsColorDependsOnOtherFields(deviceStore.hasTypeTwoDependency(item.getFieldSpecId()));
                    if (item.isFormFieldsColorDependsOnOwnFields()) {
                        item.setFormFieldsColorDependencyCriterias(deviceStore.getCriteriaListForField(item,1));
                    }
                    if (item.isFormFieldsColorDependsOnOtherFields()) {
                        item.setTargetFieldExpression(deviceStore.getTargetFieldExpression(item.getFieldSpecId()));
                    }
                }

                // Empty stored values are turned into "", so later code sees "" rather than null
                // for a field that was saved.
                item.setLocalValue(TextUtils.isEmpty(saved.getLocalValue())?"":saved.getLocalValue());
                if( item.getType() == 35){
                    RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(context);
                    // For type 35 the value comes from the rich text store instead of the saved
                    // remote value.
                    item.setRemoteValue(TextUtils.isEmpty(richTextFieldStore.getValue(saved.getLocalFormId(),saved.getFieldSpecId()))?"":richTextFieldStore.getValue(saved.getLocalFormId(),saved.getFieldSpecId()));
                }
                else
                    item.setRemoteValue(TextUtils.isEmpty(saved.getRemoteValue())?"":saved.getRemoteValue());
                item.setFieldId(saved.getLocalId());

                List<FormFieldColorDependencyCriteria> criteriaList = item.getFormFieldsColorDependencyCriterias();
                // Colour criteria are tried in order, and the first one that yields a non-null
                // colour wins. A null colour is still written before the next criterion is tried.
                // The whole step is skipped when building a group's children.
                if(criteriaList != null && !groupParent){
                    for(FormFieldColorDependencyCriteria criteria: criteriaList){
                        String color = AppUtils.getColorForCriteria(item, saved.getRemoteValue(), criteria, originalFields, true,appContext);
                        item.setBackgroundColor(color);
                        if(color!=null)
                            break;
                    }
                }
            } else {
                // Check if job or customer is being edited & field must be autofilled with id

                if (item.getType() == 7 && "fillforcustomers".equals(((Activity) context).getIntent().getAction())) {
                    if (((Activity) context).getIntent().hasExtra("localCustomerIdForJob")) {
                        Long id = ((Activity) context).getIntent().getLongExtra("localCustomerIdForJob", 0L);
                        if (id != null) {
                            item.setLocalValue(id.toString());
                            item.setEditable(0);
                        }
                    }
                }
	            // A type 15 field mapped to the employee skeleton spec defaults to the local id of
	            // the signed-in employee. A non-zero localCustomerId replaces that default.
	            if (item.getType() == 15 && AppUtils.isSameId(item.getSkeletonFormFieldSpecId(), EffortProvider.ColumnIds.EMPLOYEE_FIELD_SPEC_ID)) {
	                    item.setLocalValue("" + employeeStore.getLocalEmployeeId(settings.getLong("employeeId")));
		                if (localCustomerId != 0) {
				            item.setLocalValue(String.valueOf(localCustomerId));

		                }
	            }
                // The matching section value is applied only in edit mode. applyMatchingOption
                // still runs whenever fieldValues is set.
                if (fieldValues !=null && applyMatchingOption(item)){
                    if (editMode)
                        applySectionValue(item);
                }
                if(jobRecords!=null){
                    if (editMode)
                        applyRecordValue(item);
                }



                // A formula that references no other fields (the parser returns null) is used as
                // the field's literal value.
                if(!TextUtils.isEmpty(item.getFormula()) && ((item.getComputed()!=null && item.getComputed()) ||
                        (item.getDefaultField()!=null && item.getDefaultField()))){
                    Set<String> parsedKeys = parseReferencedFields(item.getFormula());
                    if(parsedKeys==null){
                        item.setRemoteValue(item.getFormula());
                    }

                }
            }


            // Media fields carry their stored file
            if(entry.getFieldType() == 12 || entry.getFieldType() == 22 || entry.getFieldType() == 27 || entry.getFieldType() == 13 || entry.getFieldType() == 33) {
                MediaValue file = attachmentStore4.findFormFileByFieldSpec(item.getFieldSpecId(), item.getLocalFormId());
                if (file == null){
                    file = new MediaValue();
                    file.setLocalFormId(formId2);
                    file.setFieldSpecId(entry.getFieldSpecId());
                }
                if(!TextUtils.isEmpty(file.getLocalPath())){
                    File fileObj = new File(file.getLocalPath());
                        String message="File is missing at path "+file.getLocalPath()+" for "+item.getLabel();
                        // A stored path whose file no longer exists is cleared. The user is told
                        // through a toast posted on the handler, so the toast is shown on the
                        // handler's thread rather than in the loop.
                        if(!fileObj.exists()){
                            handler.post(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,message, Toast.LENGTH_LONG).show();
                                }
                            }));
                            file.setLocalPath(null);
                        }
                    }
                    item.setFile(file);
                }



                // In edit mode, "today" and "now" formulas on default or computed fields fill in
                // the current value. Types 3 and 11 are always overwritten. Type 19 is filled only
                // while its remote value is null. Type 11 uses "HH:mm", for example "09:05".
                if(this.editMode && item.getType()==3 && ((item.getDefaultField() && "today".equalsIgnoreCase(item.getFormula()) )||
                        ((item.getComputed() && "today".equalsIgnoreCase(item.getFormula()))))){
                    item.setRemoteValue(AppUtils.getTodayDate());
                }else if(this.editMode && item.getType()==11 && ((item.getDefaultField() && "now".equalsIgnoreCase(item.getFormula()) )||
                        ((item.getComputed() && "now".equalsIgnoreCase(item.getFormula()))))){
                    Date date = new Date();
                    SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm");
                    item.setRemoteValue(dayFormat.format(date));
                }
                else if(this.editMode && item.getType()==19 && ((item.getDefaultField() && "now".equalsIgnoreCase(item.getFormula()) )||
                        ((item.getComputed() && "now".equalsIgnoreCase(item.getFormula())))) && item.getRemoteValue() == null){
                    item.setRemoteValue(in.dorsanex.common.DateUtils2.getCurrentDateTime());
                }


                // Each dependency lookup below is done only when its form-level flag is set. This
                // avoids a database query per field when no rules exist.
                if (hasFocusRule) {
                    // Does this field's visibility depend on other fields?
                    item.setVisibilityDependsOnOtherFields(lockStore.hasCriteriaOfType(item,1));
                    if (item.isVisibilityDependsOnOtherFields())
                        item.setVisibilityCriterias(lockStore.getCriteriaListByType(item,1));
                    // Does other fields' visibility depend on this one?
                    item.setVisibilityOfOtherFieldsDependsOnThis(lockStore.hasCriteriaForTarget(formSpecId, item.getSelector()));

                }
                if(hasFlag){
                    item.setFormFieldsColorDependsOnOwnFields(deviceStore.hasTypeOneDependency(item.getFieldSpecId()));
                    item.setDependencyType(deviceStore.getDependencyType(item));
                    item.setFormFieldsColorDependsOnOtherFields(deviceStore.hasTypeTwoDependency(item.getFieldSpecId()));
                    if(item.isFormFieldsColorDependsOnOwnFields()) {
                        item.setFormFieldsColorDependencyCriterias(deviceStore.getCriteriaListForField(item,1));
                    }
                    if(item.isFormFieldsColorDependsOnOtherFields()){
                            item.setTargetFieldExpression(deviceStore.getTargetFieldExpression(item.getFieldSpecId()));

                    }
                }
                if (hasChildren) {
                    // Is this field's list filtered by other fields?
                    item.setFilteringDependsOnOtherFields(attachmentRepo.existsByFormSpecTypeAndField(item,1));
                    // Are other fields' lists filtered by this one?
                    item.setFilteringOfOtherFieldsDependsOnThis(attachmentRepo.existsByFormSpecAndReference(formSpecId, item.getSelector()));
                }
                if (hasStoredChoices) {
                    // Is this field's form list filtered by other fields?
                    item.setFormFilteringDependsOnOtherFields(attachmentStore3.existsForFieldType(item,1));
                    // Are other fields' form lists filtered by this one?
                    item.setFormFilteringOfOtherFieldsDependsOnThis(attachmentStore3.existsForReferenceExpression(formSpecId, item.getSelector()));

                }
                // Every item starts enabled and visible by criteria. Criteria evaluation later
                // turns these off where its rules apply.
                item.setItEnabledByCriteria(true);
                item.setItVisibleByCriteria(true);

                item.setFieldValidationCriterias(groupStore.getCriteriasForFieldSpec(item, false));

                // When autofill-for-today is on in edit mode, the field with the hidden autofill
                // skeleton spec is not shown.
                if(autoFillToday && editMode && item.getSkeletonFormFieldSpecId()!=null && item.getSkeletonFormFieldSpecId().equals(EffortProvider.ColumnIds.AUTOFILL_HIDDEN_SPEC_ID)){
                    item.setVisible(0);
                }


            // Remember fields that carry a uniqueness check
            if (editMode && this.formReady) {
                if ((entry.getFieldType().intValue() == 1 || entry.getFieldType().intValue() == 3
                        || entry.getFieldType().intValue() == 14 )
                        && choiceStore2.hasUniqueCheckForFieldUniqueId(entry.getUniqueId())) {
                    fieldsByKey.put(entry.getUniqueId(), item);
                }
            }

                items.add(item);
            }


        FormField2 groupItem;
        // Group items are built after all plain fields, so their insertion positions are based on
        // the finished field list.
        for(FormFieldGroupSpec fieldGroupSpec : labelResolver.getByFormSpec(formSpecId)){
            groupItem = new FormField2();
            groupItem.setCollapsed(Boolean.FALSE);
            groupItem.setPageId(fieldGroupSpec.getPageId());
            groupItem.setFormSpecId(fieldGroupSpec.getFormSpecId());
            groupItem.setIsGroupFieldSpec(1);
            groupItem.setGroupExpression(fieldGroupSpec.getExpression());
            groupItem.setFormFieldGroupSpecId(fieldGroupSpec.getFormFieldGroupSpecId());
            groupItem.setGroupFieldsMap(new LinkedHashMap<>());

            if (hasFocusRule) {
                groupItem.setVisibilityDependsOnOtherFields(lockStore.hasCriteriaOfType(groupItem,3));
            }
            groupItem.isVisibilityDependsOnOtherFields();
            // the group takes the display order of its first field
            List<?> groupFields = categoryStore.getFieldSpecsByGroup(formSpecId, fieldGroupSpec.getFormFieldGroupSpecId());
            // The group takes the display order of the first field returned for it. The group must
            // contain at least one field spec, or get(0) throws.
            groupItem.setDisplayOrder(((FieldSpec) groupFields.get(0)).getDisplayOrder());
            loadSectionFields( groupItem);


            // The group is inserted before the first item with a strictly greater display order,
            // and at the end if there is none. Items with equal order stay ahead of it. For
            // example, orders 1, 3, 5 and a group order of 3 give index 2.
            int index=-1;
            for (int i=0;i<items.size();i++){
                if(items.get(i).getDisplayOrder().intValue()>groupItem.getDisplayOrder().intValue()){
                    index=i;
                    break;
                }
            }
            if(index==-1)
                items.add(groupItem);
            else
                items.add(index,groupItem);


        }



        return items;


    }

    enum RefreshReason{
        FromOnActivityResult,FromSectionAdd,FromSectionDelete,FromNormal,FromExpandCollapseIndividual,FromExpandCollapseAll
    }

    /**
     * Compresses a captured image off the UI thread when a size limit is set, then refreshes the
     * form with the stored file's new size.
     */
    private class FileSaveTask extends AsyncTask<Void, Void, Void> {
        String path;
        FormField2 formField2;
        Integer imageSizeValue;
        FileSaveTask(String path,FormField2 formField2){
            this.path=path;
            this.formField2=formField2;
            // The configured image size is in kilobytes. For example, 200 gives a 204800-byte
            // limit. A null, disabled or non-positive size means no compression.
            if(formField2.getImageSizeEnabled()!=null && formField2.getImageSizeEnabled() && formField2.getImageSize()!=null && formField2.getImageSize()>0)
                this.imageSizeValue = formField2.getImageSize()*1024;
        }
        @Override
        protected Void doInBackground(Void... params) {
            if(imageSizeValue!=null && imageSizeValue>0) {
                AppUtils.compressImage(context, path, imageSizeValue);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void file) {
            // This runs on the UI thread. It records the file length on disk, clears the media id,
            // then rebuilds the form. The arguments differ depending on whether the field already
            // has a view or row view.
            MediaValue fileVal = formField2.getFile();
            File fileObj = new File(fileVal.getLocalPath());
            fileVal.setFileSize(fileObj.length());
            fileVal.setMediaId(null);
            if(formField2!=null && formField2.getView()==null && formField2.getRowView()==null) {
                rebuildForm(false, true,RefreshReason.FromNormal);
            }
            else{
                rebuildForm(true, false,RefreshReason.FromNormal);
            }

        }

    }

    /**
     * Lists the picked values, each with a remove control, then updates the pick button.
     */
    void rebuildTagList(final FormField2 item, int editable, String extraCond, int pos, int size) {

        // Existing rows are removed first so that repeated calls do not duplicate entries.
        LinearLayout linearLayout = (LinearLayout) item.getView();
        if (linearLayout != null)
            linearLayout.removeAllViews();
        TextView unselectedCustomerName;
        LinearLayout linearLayout1;
        TextView removeSelectedCustomer;
        boolean isComputed = (item.getComputed()==null)?false:item.getComputed();

        // The stored value is treated as a list of numeric customer ids. For example, "[12, 15]"
        // becomes "12" and "15". An entry that is not a number makes Long.parseLong throw
        // NumberFormatException.
        String exist = item.getLocalValue();
        String[] split = null;
        if (!TextUtils.isEmpty(exist)) {
            exist = exist.replace("[", "");
            exist = exist.replace("]", "");
            exist = exist.trim();
            split = exist.split(",");

            if (split != null && split.length > 0) {
                for (int i = 0; i < split.length; i++) {
                    split[i] = split[i].trim();
                    linearLayout1 = new LinearLayout(context);
                    linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
                    );
                    layoutParams.setMargins(0, 0, 0, 0);
                    unselectedCustomerName = new TextView(context);
                    unselectedCustomerName.setTextAppearance(context,
                            android.R.style.TextAppearance_Medium);
                    unselectedCustomerName.setPadding(0, 10, 0, 5);
                    unselectedCustomerName.setText(customerStore.getCustomerName(Long.parseLong(split[i])));
                    linearLayout1.addView(unselectedCustomerName, layoutParams);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams1.setMargins(6, 0, 0, 0);
                    removeSelectedCustomer = new TextView(context);
                    removeSelectedCustomer.setTextAppearance(context,
                            android.R.style.TextAppearance_Medium);
                    removeSelectedCustomer.setPadding(0, 10, 0, 5);
                    removeSelectedCustomer.setText(" X ");
                    removeSelectedCustomer.setTag(R.id.delete_list_item, split[i]);
                    removeSelectedCustomer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String remove = (String) v.getTag(R.id.delete_list_item);
                            String existingValues = item.getLocalValue();
                            if (!TextUtils.isEmpty(existingValues) && !TextUtils.isEmpty(remove)) {
                                String[] originalValues = existingValues.split(",");
                                final String updatedValues = AppUtils.removeValue(originalValues, remove);
                                item.setLocalValue(updatedValues);
                            }
                            // The item is recorded as focused before the refresh that follows
                            // removing a value.
                            focusedItem = item;
                            refreshForm(RefreshReason.FromNormal);
                        }
                    });
                    // The name and remove control are disabled under the same rules as the pick
                    // button, plus a non-editable autofill value.
                    if (isComputed || (item.getEditable()!=null && item.getEditable()==0) || editable==2 ||
                            (item.getRemoteField()!=null && item.getRemoteField()==1) || (item.getAutofillFieldEditable()!=null && item.getAutofillFieldEditable()==0)) {
                        unselectedCustomerName.setEnabled(false);
                        removeSelectedCustomer.setEnabled(false);
                    } else {
                        unselectedCustomerName.setEnabled(true);
                        removeSelectedCustomer.setEnabled(true);
                    }
                    linearLayout1.addView(removeSelectedCustomer, layoutParams1);
                    linearLayout.addView(linearLayout1, childLayoutParams);
                    AppUtils.decorateList(context, linearLayout);
                }
                // The grey background is applied only when at least one value is listed.
                linearLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            }
        }


        Button pickCustomerButton = (Button) item.getSubView();
        // The pick button's enabled state is set even when no values are stored.
        if (isComputed || (item.getEditable()!=null && item.getEditable()==0) || editable==2 ||
                (item.getRemoteField()!=null && item.getRemoteField()==1)) {
            pickCustomerButton.setEnabled(false);
        } else {
            pickCustomerButton.setEnabled(true);
        }
        pickCustomerButton.setTextColor(item.getColor());
    }



}
