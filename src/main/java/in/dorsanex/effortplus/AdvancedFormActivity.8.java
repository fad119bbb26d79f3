/*
 * Hosts the screen for viewing, filling and editing forms, and provides static helpers that build
 * launch intents carrying the form spec id, view mode, action and extra context. Callers pick a
 * builder; in EDIT mode the builder swaps in the newest spec version before the activity starts.
 * Visibility rules are checked by isConditionMet, which first turns a control's stored local value
 * into a comparable string and then applies the criterion by data type and condition code. The two
 * validity helpers use a caller-owned used-amount map, so repeated calls draw down the same parent
 * balances. Submitting for approval upserts a dirty workflow status row for the saved form, to be
 * synced later.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.PickerValueDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStageDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkflowEntityVisibilityConditionDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.ButtonStyle;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.WorkflowStageDto;
import in.dorsanex.siemens.R;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>This activity is used to view/edit different types of forms in the application.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2,
        WorkSyncListener {

    private Long actionSpecId;
    private Long localCustomerId;
    private Long activityId;
    private Long localEmployeeId;
    private Context context;
    private Long stageId;
    private Long fallbackEmployeeId;
    private boolean formSaved;
    private boolean isFromRoutePlan;
    private FormController.ViewMode editMode;
    private LinearLayout formContainer;
    private boolean allowEdit;
    private String formName;
    private Button negativeButton;
    private Button positiveButton;
    private Button nextButton;
    private ArrayList<Dialog> registeredDialogs;
    /**
     * Supplies the employee id and name stamped onto workflow status rows.
     */
    private SettingsStore preferences;
    private FormSpecDao formSpecDao;
    private FormRepository formDao;
    /**
     * The single alert dialog that dismissDialog closes; it is null when no such dialog is open.
     */
    private AlertDialog activeAlertDialog;
    /**
     * Only used to switch the dbLoggingEnabled setting on around the workflow log calls and off
     * again afterwards.
     */
    private SettingsStore appSettings;
    private String formName2;
    private SectionSpecDao sectionSpecDao;
    private boolean draftEnabled;
    /**
     * Source of parent amounts, product codes and unit conversion factors for the two validity
     * checks.
     */
    private EntityFieldDao amountDao;
    private boolean inputControlVertical;
    /**
     * Passed as the spec id when loading the toolbar title and page list, and to the workflow spec
     * lookup.
     */
    private long formId;
    /**
     * Key used to look up workflow visibility mappings and the default workflow for this form
     * spec.
     */
    private String formUuid;
    /**
     * Database handle that hasRecords queries for section group items.
     */
    private SQLiteDatabase database;
    private DatabaseWrapper databaseWrapper;
    /**
     * Id of the saved form row; when it is null, saveToWorkflow records nothing and returns true.
     */
    private Long localFormId;
    private Long localWorkId;
    List<Double> amountValues = new ArrayList<>();
    private boolean imageResourceFound = false;
    private HashMap<Integer, Long> fieldSpecIds;

    /**
     * Turns progress broadcasts into onDownloadProgress calls so a field can show its download
     * percentage.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with any other action, or without a percentage extra, are ignored.
            if(action.equalsIgnoreCase("download_progress")) {
                if(intent.hasExtra("percentage")) {
                    // Bundle.getLong yields 0 when the fieldSpecId extra is absent, so the sender
                    // must always include it.
                    Long id = intent.getExtras().getLong("fieldSpecId");
                    int percentage = intent.getExtras().getInt("percentage");
                    onDownloadProgress(id, percentage);
                }
            }
        }
    }

    /**
     * Builds the intent for opening an existing form by its local id. The spec id is read from the
     * stored form; in EDIT mode it is replaced by the latest version of that spec, so edits use
     * the current layout while viewing keeps the layout the form was filled with.
     */
    public static Intent buildFormIntent(Context context, long formId, FormController.ViewMode mode, FormController.FormAction action, boolean allowEdit) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormRepository formDao = FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formDao.getFormSpecIdByFormId(formId);
        if (mode == FormController.ViewMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(Long.valueOf(formSpecId)).longValue();
        }
        formIntent.putExtra("localFormId", formId);
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", mode);
        formIntent.putExtra("action_mode", action);
        formIntent.putExtra("allowEdit", allowEdit);
        return formIntent;
    }

    /**
     * Runs the workflow save on the app-wide database wrapper rather than the activity's own
     * fields.
     */
    private boolean submitForWorkflow() {
        return saveToWorkflow(DatabaseHelper.getInstance(getApplicationContext()).getDatabaseWrapper());
    }

    /**
     * Checks whether parent amounts can cover one more quantityIncrement, booking it in usedMap
     * when they can. usedMap keeps amounts multiplied by each parent's conversion factor, so the
     * remaining balance is amount minus used divided by the factor. Example: amount 10, factor 2,
     * used 8 leaves 10 - 4 = 6; an increment of 5 fits, used becomes 8 + 10 = 18, and isValid is
     * 1.0. The next call leaves 10 - 9 = 1, so isValid is 0.0.
     */
    private HashMap<String, Double> evaluateValidity(Long localEmployeeId, HashMap<Integer, Long> parentItemsLocalValue, Long entityId, HashMap<Integer, Long> childParentItemsLocalValue, HashMap<Integer, Long> parentIds, String stockDetails, boolean isFilledFromItems, String productCode2, String uomCode2, Double evaluatingAmount, Double quantityIncrement, HashMap<Long, Double> usedMap, StringBuilder stringBuilder) {
        String productCode = amountDao.getLocalValueOfField(parentIds, isFilledFromItems, productCode2);

        HashMap<String, Double> stringDoubleHashMap = new HashMap<String, Double>();

        HashMap<Long, Double> amounts;

        // The product code resolved above replaces productCode2 for this lookup and the conversion
        // factor lookups below.
        amounts = amountDao.getParentAmounts(parentIds,localEmployeeId, parentItemsLocalValue,entityId,childParentItemsLocalValue,stockDetails, isFilledFromItems, productCode,uomCode2,false);

        // With no parent amounts the returned map stays empty and carries no isValid key, so
        // callers must treat a missing key on its own terms.
        if(amounts != null && amounts.size() >0) {
            for(Long parentLocalId : amounts.keySet()) {
                Double conversionFactor = amountDao.getParentConversionFactor(localEmployeeId, parentItemsLocalValue,entityId,childParentItemsLocalValue,stockDetails,productCode, uomCode2,parentLocalId,false);
                // balance left after subtracting what was already used, in the unit of the amounts
                double totalAmount = amounts.get(parentLocalId);
                if(usedMap.containsKey(parentLocalId)) {
                    totalAmount = amounts.get(parentLocalId) - (usedMap.get(parentLocalId) / conversionFactor);
                }
                Double calculatedAmount = totalAmount;
                // Every parent with enough balance gets the increment booked, and isValid is
                // overwritten each pass, so the parent visited last in HashMap order decides the
                // final flag.
                if(calculatedAmount >= quantityIncrement) {
                    if(usedMap.containsKey(parentLocalId)) {
                        usedMap.put(parentLocalId, usedMap.get(parentLocalId)+(quantityIncrement * conversionFactor));
                    } else {
                        usedMap.put(parentLocalId, quantityIncrement * conversionFactor);
                    }

                    stringDoubleHashMap.put("isValid", 1.0);
                } else {
                    stringDoubleHashMap.put("isValid", 0.0);
                }
            }
        }
        return stringDoubleHashMap;
    }

    /**
     * Evaluates one visibility criterion against a control's value. A non-empty remoteValue
     * argument takes precedence over the control's own remote value. Condition codes mean
     * different things per data type: text uses 1 to 5, numbers 6 to 11, dates 12 to 16,
     * multi-value pickers 21 to 24 and booleans 19 and 20. Any code not valid for its data type
     * yields false.
     */
    public static boolean isConditionMet(FormItem controlItem, VisibilityCriteria visibilityCriteria,
                                         String remoteValue) {
        FieldValueSpecDao fieldValueSpecDao = FieldValueSpecDao.getInstance(EffortApplication.getAppContext());
        SectionFieldValueStore sectionFieldValueStore = SectionFieldValueStore.getInstance(EffortApplication.getAppContext());
        if (visibilityCriteria == null) {
            return false;
        }
        String conditionValue = visibilityCriteria.getValue();
        // An explicit value from the caller is left untouched here, though a picker control with a
        // local value still overrides it below.
        if (!TextUtils.isEmpty(remoteValue)) {
            // the given value is used as it is
        } else if (controlItem != null) {
            remoteValue = controlItem.getRemoteValue();
        } else {
            remoteValue = null;
        }

        // For picker controls, resolve the stored local id to its display value
        if (controlItem != null && !TextUtils.isEmpty(controlItem.getLocalValue())) {

            switch (controlItem.getType()) {
                case 7:
                    remoteValue = "" + EntityDao.getInstance(EffortApplication.getAppContext()).getNameById(Long.parseLong(controlItem.getLocalValue()));
                    break;
                case 14:
                    remoteValue = "" + PickerValueDao.getInstance(EffortApplication.getAppContext()).getValueName(Long.parseLong(controlItem.getLocalValue()));
                    break;
                case 15:
                    remoteValue = "" + CustomerRepository.getInstance(EffortApplication.getAppContext()).getRemoteIdOf(Long.parseLong(controlItem.getLocalValue()));
                    break;
                case 17:
                    remoteValue = TextUtils.join(", ", PickerValueDao.getInstance(EffortApplication.getAppContext()).getValueNames(controlItem.getLocalValue()));
                    break;
            }
        }

        int conditionDataType = visibilityCriteria.getFieldDataType();
        // The control is dereferenced here with no null check, so by this point the caller must
        // supply a control item.
        int controlType = controlItem.getItemType();

        // conditions 23 and 24 check for an empty / non-empty value on picker data types
        if (conditionDataType == 5 ||
                conditionDataType == 6 ||
                conditionDataType == 7 ||
                conditionDataType == 14 ||
                conditionDataType == 15 || conditionDataType == 17) {
            if (visibilityCriteria.getCondition() == 23 || visibilityCriteria.getCondition() == 24) {
                if (visibilityCriteria.getCondition() == 23) {
                    return TextUtils.isEmpty(remoteValue);
                } else if (visibilityCriteria.getCondition() == 24) {
                    return !TextUtils.isEmpty(remoteValue);
                }
            } else {
                if (TextUtils.isEmpty(remoteValue) || TextUtils.isEmpty(conditionValue)) {
                    return false;
                }
            }
        } else {
            if (TextUtils.isEmpty(remoteValue) || TextUtils.isEmpty(conditionValue)) {
                return false;
            }
        }

        // Both sides are lowercased once with a fixed locale, so every text, list and boolean
        // comparison below ignores case.
        remoteValue = remoteValue.toLowerCase(Locale.ENGLISH);
        conditionValue = conditionValue.toLowerCase(Locale.ENGLISH);
        // Text types use 1 for equals, 2 for contains, 3 for does not contain, 4 for starts with
        // and 5 for ends with.
        if (conditionDataType == 1 || conditionDataType == 8 || conditionDataType == 9 || conditionDataType == 10) {

            if (visibilityCriteria.getCondition() == 1) {
                if (!remoteValue.equalsIgnoreCase(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 2) {
                if (remoteValue.indexOf(conditionValue) == -1)
                    return false;
            } else if (visibilityCriteria.getCondition() == 3) {
                if (remoteValue.indexOf(conditionValue) != -1)
                    return false;
            } else if (visibilityCriteria.getCondition() == 4) {
                if (!remoteValue.startsWith(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 5) {
                if (!remoteValue.endsWith(conditionValue))
                    return false;
            } else {
                return false;
            }
        } else if (conditionDataType == 2 || conditionDataType == 16) {
            if (visibilityCriteria.getCondition() == 6) {
                if (!(Double.parseDouble(remoteValue) < Double.parseDouble(conditionValue)))
                    return false;
            } else if (visibilityCriteria.getCondition() == 7) {
                if (!(Double.parseDouble(remoteValue) >= Double.parseDouble(conditionValue)))
                    return false;
            } else if (visibilityCriteria.getCondition() == 8) {
                if (!(Double.parseDouble(remoteValue) <= Double.parseDouble(conditionValue)))
                    return false;
            } else if (visibilityCriteria.getCondition() == 9) {
                if (Double.parseDouble(remoteValue) != Double.parseDouble(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 10) {
                if (Double.parseDouble(remoteValue) == Double.parseDouble(conditionValue))
                    return false;
            } else if (visibilityCriteria.getCondition() == 11) {
                if (!(Double.parseDouble(remoteValue) > Double.parseDouble(conditionValue))) {
                    return false;
                }
            } else {
                return false;
            }
        }  else if (conditionDataType == 3 || conditionDataType == 11) {
            // Date types use 12 for after, 13 for before, 15 for equal and 16 for not equal, which
            // is the final branch. Type 3 parses plain dates and 11 parses date-times.
            if (visibilityCriteria.getCondition() == 12 || visibilityCriteria.getCondition() == 13 || visibilityCriteria.getCondition() == 15 || visibilityCriteria.getCondition() == 16) {
                Date value;
                Date conditionDate;
                if (conditionDataType == 3) {
                    value = AppUtils.parseDate(remoteValue);
                    conditionDate = AppUtils.parseDate(conditionValue);
                } else if (conditionDataType == 11) {
                    value = AppUtils.parseDateTime(remoteValue);
                    conditionDate = AppUtils.parseDateTime(conditionValue);
                } else {
                    conditionDate = null;
                    value = null;
                }
                if (visibilityCriteria.getCondition() == 12) {
                    if (!(value.after(conditionDate))) {
                        return false;
                    }
                } else if (visibilityCriteria.getCondition() == 13) {
                    if (!(value.before(conditionDate))) {
                        return false;
                    }
                } else if (visibilityCriteria.getCondition() == 15) {
                    if (!(value.equals(conditionDate))) {
                        return false;
                    }
                } else if (value.equals(conditionDate)) {
                    return false;
                }
            }
            else if ( visibilityCriteria.getCondition() == 14 ) {
                // condition value holds "min,max"
                Date value;
                Date minDate;
                Date maxDate;
                if ( conditionDataType == 3 ) {

                    value = AppUtils.parseDate(remoteValue);
                    String minMaxValues[] = conditionValue.split(",");
                    minDate = AppUtils.parseDate(minMaxValues[0]);
                    maxDate = AppUtils.parseDate(minMaxValues[1]);

                }
                else if ( conditionDataType == 11 ) {

                    value = AppUtils.parseDateTime(remoteValue);
                    String minMaxValues[] = conditionValue.split(",");
                    minDate = AppUtils.parseDateTime(minMaxValues[0]);
                    maxDate = AppUtils.parseDateTime(minMaxValues[1]);

                }
                else {
                    maxDate = null;
                    minDate = null;
                    value = null;
                }
                if ( value.compareTo(minDate) < 0 || value.compareTo(maxDate) > 0 ) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else if (conditionDataType == 5 || conditionDataType == 6 || conditionDataType == 7 || conditionDataType == 14
                || conditionDataType == 15 || conditionDataType == 17 || conditionDataType == 24) {
            // List types compare comma-separated entries. For types 5 and 6 each entry is an id,
            // turned into display text from the section field value store or, for control types 1,
            // 3 and 4, from the field value spec store. Other types compare the text directly.
            String conditionValueArray[] = conditionValue.split(",");
            ArrayList<String> conditionValues = new ArrayList<>();
            String remoteValueArray[] = remoteValue.split(",");
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i< conditionValueArray.length; i++) {
                if ( conditionDataType != 5 && conditionDataType != 6 ) {
                    conditionValues.add(conditionValueArray[i]);
                }
                else if ( controlType != 1 && controlType != 3 && controlType != 4 ) {
                    conditionValues.add(sectionFieldValueStore.getValue(Long.parseLong(conditionValueArray[i].trim())));
                }
                else {
                    conditionValues.add(fieldValueSpecDao.getValueById( Long.valueOf( Long.parseLong(conditionValueArray[i].trim()))));
                }
            }
            for (int i = 0; i< remoteValueArray.length; i++) {
                if ( conditionDataType != 5 && conditionDataType != 6 ) {
                    values.add(remoteValueArray[i]);
                }
                else if ( controlType != 1 && controlType != 3 && controlType != 4 ) {
                    values.add(sectionFieldValueStore.getValue(Long.parseLong(remoteValueArray[i].trim())));
                }
                else {
                    values.add(fieldValueSpecDao.getValueById( Long.valueOf( Long.parseLong(remoteValueArray[i].trim()))));
                }
            }

            // Counts every pair of entries that match after trimming. Example: condition "a,b"
            // against value "b, c" gives 1 match.
            int matchingValues = 0;
            for(int j = 0; j<values.size(); j++) {

                for(int k = 0; k<conditionValues.size(); k++) {

                    if (values.get(j).trim().equalsIgnoreCase(conditionValues.get(k).trim())) {

                        matchingValues++;
                    }
                }

            }

            // Condition 21 holds when at least one entry matches and 22 when none do. Codes 23 and
            // 24 reach this point only for data type 24: 23 returns false with no matches and 24
            // returns false with any match, and in every other case control falls through to true.
            boolean result = visibilityCriteria.getCondition() == 21 ? matchingValues > 0
                    : visibilityCriteria.getCondition() == 22 && matchingValues == 0;
            if (visibilityCriteria.getCondition() == 23 ? matchingValues <= 0
                    : visibilityCriteria.getCondition() != 24 || matchingValues != 0) {
                return result;
            }

        }
        else if (conditionDataType == 4) {
            // Booleans compare against the literal text true for 19 and false for 20, ignoring
            // case.
            if (visibilityCriteria.getCondition() == 19) {

                if (!(remoteValue.equalsIgnoreCase("True"))) {
                    return false;
                }
            } else if (visibilityCriteria.getCondition() == 20) {
                if (!(remoteValue.equalsIgnoreCase("False"))) {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            return false;
        }

        // Reached only when no branch above rejected the value.
        return true;
    }

    /**
     * Same as buildFormIntent, with the customer id and the is_from_view_activities flag added as
     * extras.
     */
    public static Intent buildFormIntentForCustomer(Context context, long formId, FormController.ViewMode mode, FormController.FormAction action, boolean allowEdit, long localCustomerId, boolean isFromViewActivities) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormRepository formDao = FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formDao.getFormSpecIdByFormId(formId);
        if (mode == FormController.ViewMode.EDIT) {
            formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(Long.valueOf(formSpecId)).longValue();
        }
        formIntent.putExtra("localFormId", formId);
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", mode);
        formIntent.putExtra("action_mode", action);
        formIntent.putExtra("allowEdit", allowEdit);
        formIntent.putExtra("localCustomerId", localCustomerId);
        formIntent.putExtra("is_from_view_activities", isFromViewActivities);
        return formIntent;
    }

    /**
     * Creates or updates the workflow status row for the saved form. The method returns true on
     * every path, including the early exits when there is no saved form, no filled spec or no
     * matching workflow spec. The caller cannot tell from the result whether a row was written.
     */
    private boolean saveToWorkflow(DatabaseWrapper dbWrapper) {

        WorkFlowStatusDao workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkflowEntityVisibilityConditionDao workflowEntityVisibilityConditionDao = WorkflowEntityVisibilityConditionDao.getInstance(getApplicationContext());
        WorkFlowEntityMappingDao workFlowEntityMappingDao = WorkFlowEntityMappingDao.getInstance(getApplicationContext());
        WorkFlowSpecDao workFlowSpecDao = WorkFlowSpecDao.getInstance(getApplicationContext());
        if ( localFormId == null ) {
            return true;
        }
        FormSpec2 filledFormSpec = findFormStatus(dbWrapper);
        if ( filledFormSpec == null ) {
            return true;
        }

        List<Long> ids = workflowEntityVisibilityConditionDao.getMapIdsByFormSpecUniqueId(dbWrapper,formUuid);
        Long workFlowId2 = workFlowEntityMappingDao.getDefaultWorkFlowId(dbWrapper,formUuid);
        // The workflow spec lookup uses the form's mapping ids and its default workflow id; a null
        // result means the form has no applicable workflow.
        filledFormSpec = AppUtils.findWorkFlowSpec(dbWrapper,
                workflowEntityVisibilityConditionDao,workFlowEntityMappingDao,workFlowSpecDao,
                formUuid,localFormId,formId,filledFormSpec,ids,workFlowId2);

        if ( filledFormSpec == null ) {
            return true;
        }
        Long workFlowId = filledFormSpec.getWorkFlowId();
        WorkFlowStageDao workFlowStageDao = WorkFlowStageDao.getInstance(context);

        // Starts from the form's existing record when there is one, or from a new object
        // otherwise.
        ButtonStyle workFlowStatus = getFormRecord(dbWrapper);
        if ( workFlowStatus == null ) {
            workFlowStatus = new ButtonStyle();
        }
        // If form is being resubmitted get the records form workflow status to update
        ButtonStyle prevWorkFlowStatus = workFlowStatusDao.findByLocalFormId(dbWrapper,localFormId);
        // This is treated as a resubmission only if an earlier status with a message exists and
        // the form already has a server id. In that case the stored status row is reused with
        // status 2; otherwise the row starts at status 0 with the message Waiting.
        if( prevWorkFlowStatus != null && prevWorkFlowStatus.getMessage() != null && formDao.getRemoteIdInDb(localFormId,dbWrapper) != null ) {
            filledFormSpec = AppUtils.findWorkFlowSpec(dbWrapper,
                    workflowEntityVisibilityConditionDao, workFlowEntityMappingDao, workFlowSpecDao,
                    formUuid, localFormId, formId, filledFormSpec, ids, workFlowId2);
            workFlowId = filledFormSpec.getWorkFlowId();
            workFlowStatus = workFlowStatusDao.findByLocalFormId(dbWrapper,localFormId);
            workFlowStatus.setStatus(2L);
            workFlowStatus.setMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        }
        else {
            workFlowStatus.setStatus(0L);
            workFlowStatus.setMessage("Waiting");
        }
        workFlowStatus.setFormId(localFormId);
        if ( localFormId != null ) {
            workFlowStatus.setCustomerId(formDao.readFormById(dbWrapper,localFormId).getCustomerId());
            workFlowStatus.setCustomerName(formDao.readFormById(dbWrapper,localFormId).getCustomerName());
        }
        workFlowStatus.setEmployeeId(preferences.getEmployeeId());
        workFlowStatus.setEmployeeName(preferences.getEmployeeName());
        workFlowStatus.setWorkflowId(workFlowId);
        // One timestamp is shared by the created, updated, sync and submitted dates, so all of
        // them stay equal for a new submission.
        Date now = new Date();
        workFlowStatus.setCreatedDate(now);
        workFlowStatus.setUpdatedDate(now);

        // find stage using workflow id
        WorkflowStageDto workFlowStageDto = workFlowStageDao.findStageByWorkFlowId(dbWrapper,workFlowId);
        // When the workflow has no stage, the stage name and id keep whatever the reused or new
        // record already held.
        if(workFlowStageDto != null) {
            workFlowStatus.setStageName(workFlowStageDto.getStageName());
            workFlowStatus.setStageId(workFlowStageDto.getStageId());
        }
        workFlowStatus.setWorkflowId(workFlowId);
        workFlowStatus.setSyncDate(now);
        workFlowStatus.setSubmittedDate(now);
        // The dirty flag, zero attempts and zero sync flag mark the row as pending upload for the
        // sync process.
        workFlowStatus.setDirty(Boolean.TRUE);
        workFlowStatus.setAttempts(0L);
        if ( localFormId != null ) {
            workFlowStatus.setLocalCustomerId(formDao.readFormById(dbWrapper, localFormId).getCustomerId());
        }

        workFlowStatus.setSyncFlag(0L);
        WorkFlowStatusDao workFlowStatusDao1 = WorkFlowStatusDao.getInstance(context);
        appSettings.setSetting("dbLoggingEnabled","true");
        EffortApplication.log("workFlowStatusDao", "" +  workFlowStatusDao1);
        EffortApplication.log("workFlowSpec", "" +  filledFormSpec);
        EffortApplication.log("saveworkflowFormid", "" +  localFormId);
        appSettings.setSetting("dbLoggingEnabled","false");

        // Toasts must run on the UI thread, so the call is posted there, which also lets this
        // method run on a worker thread.
        workFlowStatusDao1.upsert(dbWrapper,workFlowStatus,null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AdvancedFormActivity.this.getApplicationContext(), "Saved to workflow", Toast.LENGTH_SHORT).show();
            }
        });

        return true;
    }

    /**
     * Does the same draw-down check as evaluateValidity, but picks item amounts and item
     * conversion factors when isFilledFromItems is set, and the other lookups otherwise. The
     * usedMap bookkeeping, the empty-result behaviour and the last-parent-wins isValid flag are
     * the same.
     */
    private HashMap<String, Double> checkValidity(String stockDetails, boolean isFilledFromItems, String productCode2, String uomCode2, Double evaluatingAmount, Double quantityIncrement, HashMap<Long, Double> usedMap, StringBuilder stringBuilder) {

        String productCode = amountDao.resolveProductCode(isFilledFromItems, productCode2);

        HashMap<String, Double> stringDoubleHashMap = new HashMap<String, Double>();

        HashMap<Long, Double> amounts;
        if(isFilledFromItems) {
            amounts = amountDao.getItemAmounts(stockDetails,isFilledFromItems,productCode,uomCode2,false);
        } else {
            amounts = amountDao.getOtherAmounts(stockDetails,isFilledFromItems,productCode,uomCode2,false);
        }

        if(amounts != null && amounts.size() >0) {
            for(Long parentLocalId : amounts.keySet()) {
                Double conversionFactor;
                if (isFilledFromItems) {
                    conversionFactor = amountDao.getItemConversionFactor(stockDetails,productCode,uomCode2,parentLocalId,false);
                } else {
                    conversionFactor = amountDao.getOtherConversionFactor(stockDetails,productCode,uomCode2,parentLocalId,false);
                }
                double totalAmount = amounts.get(parentLocalId);
                if(usedMap.containsKey(parentLocalId)) {
                    totalAmount = amounts.get(parentLocalId) - (usedMap.get(parentLocalId) / conversionFactor);
                }
                Double calculatedAmount = totalAmount;
                if(calculatedAmount >= quantityIncrement) {
                    if(usedMap.containsKey(parentLocalId)) {
                        usedMap.put(parentLocalId, usedMap.get(parentLocalId)+(quantityIncrement * conversionFactor));
                    } else {
                        usedMap.put(parentLocalId, quantityIncrement * conversionFactor);
                    }
                    stringDoubleHashMap.put("isValid", 1.0);
                } else {
                    stringDoubleHashMap.put("isValid", 0.0);
                }
            }
        }
        return stringDoubleHashMap;
    }

    /**
     * The result depends only on formLocalId and the database field: true when at least one
     * section group item exists for that form.
     */
    private boolean hasRecords(String sectionId, ByteArrayOutputStream stream, long formLocalId, boolean isBuiltIn) {

        List<?> items = FormItem.findSectionGroupItems(database
                , formLocalId, true);
        if (items.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shorthand for buildFormIntent with the OPEN_FORM action.
     */
    public static Intent buildOpenFormIntent(Context context, long formId, FormController.ViewMode mode,  boolean allowEdit) {
        return buildFormIntent(context, formId, mode, FormController.FormAction.OPEN_FORM, allowEdit);
    }

    /**
     * Both buttons clear the log and close the activity; only Submit writes the workflow status
     * first. Touching outside does not dismiss the dialog, but the back key still can, since
     * cancelable is left at its default. formName2 must be non-null before this is called.
     */
    private void showSubmitDialog() {

        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Submit for approval?")
                .setMessage("Do you want to submit this " + formName2.toLowerCase() + " for approval process?")
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {

                        clearLog();
                        submitForWorkflow();
                        AdvancedFormActivity.this.finish();
                    }

                })
                .setNegativeButton("Don't submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        clearLog();
                        AdvancedFormActivity.this.finish();
                    }

                })
                .create();

        alert.setCanceledOnTouchOutside(false);

        alert.show();
    }

    /**
     * Exceptions from dismiss are swallowed so that closing a dialog whose window is already gone
     * does not crash; nulling the field makes repeat calls do nothing.
     */
    private void dismissDialog() {
        try {
            if (activeAlertDialog != null) {
                activeAlertDialog.dismiss();
                activeAlertDialog = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * A null intent or a missing action_mode extra counts as not a rejection form.
     */
    public static boolean isRejectionForm(Intent i) {

        if(i == null)
            return false;

        FormController.FormAction action = (FormController.FormAction) i.getSerializableExtra("action_mode");
        if(action == null) {
            return false;
        }
        return action == FormController.FormAction.FILL_WORK_ACTION_REJECTION_FORM ? true : false;
    }

    /**
     * The given id is passed straight to the latest-version lookup, so it must be a form spec id.
     * No localFormId is added, so the activity opens a new, unsaved form in EDIT mode with a date
     * to prefill.
     */
    public static Intent buildNewReportIntent(Context context, long formId, String autoPopulatedDateForReport) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long formSpecId = formSpecDao.getLatestVersionId(Long.valueOf(formId)).longValue();
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", FormController.ViewMode.EDIT);
        formIntent.putExtra("action_mode", FormController.FormAction.NEW_FORM);
        formIntent.putExtra("autoPopulatedDateForReport", autoPopulatedDateForReport);
        return formIntent;
    }

    /**
     * The toolbar's layout params must come from an AppBarLayout for the cast to work. The action
     * bar is configured after setSupportActionBar, so a layout with no toolbar relies on an action
     * bar from the theme.
     */
    private void setupToolbarAndTabs() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = formSpecDao.getTitleById(formId);
        if (toolbar != null) {

            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            toolbar.setLayoutParams(params);
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().A(true);
        getSupportActionBar().y(true);
        getSupportActionBar().C(R.drawable.back_arrow);
        getSupportActionBar().J(title);
        // A saved form that already has a server id passes that id, as a string, to the action
        // bar.
        if (localFormId != null) {
            Long remoteFormId = formDao.getRemoteId(localFormId);
            if (remoteFormId != null) {
                getSupportActionBar().H(String.valueOf(remoteFormId));
            }
        }
        List<TabItem> tabs = PageSpecStore.getInstance(getApplicationContext()).getPageSpecsForForm(formId);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // With more than one page, each page spec becomes a tab that keeps its TabItem as the tag
        // for the selection callbacks, and the paging buttons are shown. A single page hides the
        // tabs and both paging buttons.
        if (tabs.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            showButton(positiveButton);
            showButton(nextButton);
            for (TabItem tab : tabs) {
                TabLayout.Tab tabItem =  tabLayout.newTab();
                tabItem.setTag(tab);
                tabItem.q(tab.getTitle());
                tabLayout.c(tabItem);
            }
            tabLayout.setOnTabSelectedListener(this);
        } else {
            tabLayout.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        // Runs in both branches so the button state matches the tab setup just done.
        updateTabButtons();
    }

    /**
     * Calls the post-save handler with false.
     */
    private void clearFlag() {
        handleAfterSave(Boolean.FALSE);
    }

    /**
     * All three extras must be present; an intent with only some of them returns false.
     */
    public static boolean hasFormExtras(Intent i) {

        return i != null && i.hasExtra("formSpecId")
                && i.hasExtra("localWorkId") && i.hasExtra("action_spec_id");
    }

    /**
     * Opens a new form on the latest version of the spec, with OCR key-value results attached. The
     * map must be a Serializable implementation such as HashMap, or the cast throws
     * ClassCastException.
     */
    public static Intent buildOcrFormIntent(Context context, Map<String, String> ocrResponse, long formId) {
        Intent formIntent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long formSpecId = formSpecDao.getLatestVersionId(Long.valueOf(formId)).longValue();
        formIntent.putExtra("formSpecId", formSpecId);
        formIntent.putExtra("mode", FormController.ViewMode.EDIT);
        formIntent.putExtra("action_mode", FormController.FormAction.NEW_FORM);
        formIntent.putExtra("ocr_response", (Serializable) ocrResponse);
        return formIntent;
    }
}
