/*
 * Acts as the controller for a dynamic form screen, with the form items stored in the SQLite
 * database held in the database field. Lookups from the DAOs are cached in string-keyed maps, so
 * repeated rendering calls reach the database only once per key. Results from screens started by
 * this activity come back through onActivityResult, which first moves focus to a suitable field
 * and then branches on the request code to save, check in or out, add section rows, or pass the
 * result to an item helper. submitForm splits page items into plain fields and section answers
 * before posting the JSON, and the remarks dialog sends workflow actions to approve, reject,
 * resubmit or cancel.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.AmountDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldMappingDao;
import in.dorsanex.effortplus.dao.FieldOptionStore;
import in.dorsanex.effortplus.dao.FormConfigurationDao;
import in.dorsanex.effortplus.dao.FormDataDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkflowDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class AdvancedFormActivity extends BaseActivity implements
        FormController, TabLayout.c_2, WorkSyncListener {

    /**
     * Static, so every instance shares it; the result handler for request code 1112 resets it to
     * false before adding the returned entities.
     */
    public static boolean bluetoothConnected;
    private Long localWorkId;
    private Long customerId;
    private FormSpec formSpec;
    private Context context;
    private boolean isDirty;
    private Long actionSpecId;
    private FormController.ViewMode editMode;
    private FormController.FormAction actionMode;
    private LinearLayout formContainer;
    private LinearLayout footerLayout;
    private String formName;
    private Boolean draftMode;
    private ArrayList<Dialog> registeredDialogs;
    /**
     * Created lazily by putValue and keyed as "entitySpecId_fieldSpecId"; stays null until the
     * first put.
     */
    private ConcurrentHashMap<String, Object> valueCache;
    private FormRepository formDao;
    /**
     * Maps a section record index to its field spec; created lazily by updateRecord, so
     * getRecordHolder returns null until the first update.
     */
    private ConcurrentHashMap<Long, SectionFieldSpec> fieldDefinitionMap;
    private SectionSpecDao sectionSpecDao;
    private boolean formInitialized;
    private FormSpecDao formSpecDao;
    private AmountDao amountDao;
    private Work followUpWork;
    private FieldOptionStore fieldOptionStore;
    private long followUpWorkStatusId;
    private FormDataDao formDataDao;
    WorkSyncListener listener;
    private FormConfigurationDao actionHelper;
    private FieldMappingDao fieldMappings;
    private WorkflowDao workflowDao;
    private ProgressDialog progressDialog;
    private long formId;
    private String formUuid;
    private SQLiteDatabase database;
    /**
     * Transaction shared by the save paths: it is ended when location capture for request code 1
     * is cancelled, and it is handed to saveForm and populateEmployee for request code 15.
     */
    private DatabaseWrapper dbTransaction;
    private Long localFormId;
    private boolean hasLocalForms = false;
    List<Double> amounts = new ArrayList<>();
    private boolean isDraft = false;
    private boolean isFieldSaved = false;
    /**
     * These four memo maps last for the life of the activity and are never evicted, so changes in
     * the underlying tables after the first lookup are not seen here.
     */
    HashMap<String, EntityFieldSpec> fieldDefinitionCache = new HashMap<>();
    HashMap<String, String> formattedValueCache = new HashMap<>();
    HashMap<String, String> stringCache = new HashMap<>();
    HashMap<String, Long> specIdCache = new HashMap<>();
    /**
     * Holds earlier field values for hasPendingChanges to compare against; read through
     * getFieldValues.
     */
    private HashMap<Integer, HashMap<String, String>> formValuesByField;
    private HashMap<Integer, Long> sectionRecordIds;

    public class DownloadProgressReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched without regard to case, and the percentage extra must be
            // present; a missing fieldSpecId extra reads as 0 through Bundle.getLong.
            if (intent.getAction().equalsIgnoreCase("download_progress")
                    && intent.hasExtra("percentage")) {
                onDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }

    /**
     * Memoizes the amount DAO lookup under "discountId_format", so discountId "7" with format "A"
     * is stored as "7_A". A null result is cached too, because containsKey is true after the put,
     * and later calls return null without querying again.
     */
    @Override
    public String formatValue(String format, String discountId) {

        String key = discountId + "_" + format;

        if (!stringCache.containsKey(key)) {
            String value = amountDao.getRemoteValueForDiscount(format, discountId);
            stringCache.put(key, value);
        }
        return stringCache.get(key);

    }

    @Override
    public void putValue(long entitySpecId, String fieldSpecId, Object value) {

        if (valueCache == null) {
            valueCache = new ConcurrentHashMap<String, Object>();
        }
        // Formats the key as "entitySpecId_fieldSpecId": entity spec 12 with field "f3" gives
        // "12_f3". A later put with the same pair replaces the earlier value.
        valueCache.put(String.format("%d_%s", entitySpecId, fieldSpecId),
                value);

    }

    @Override
    public void linkEntity(FieldSpec fieldSpec, FormItem item,
                           FormController controller) {

        // All four conditions must hold: the form is in edit mode, the field type is 14, the
        // activity was opened to fill a form for entities, and the field's entity spec equals the
        // spec id passed in the intent, which defaults to 0 when absent.
        if (controller.isInEditMode()
                && fieldSpec.getFieldType().intValue() == 14
                && actionMode == FormController.FormAction.FILL_FORM_FOR_ENTITIES
                && Long.valueOf(fieldSpec.getEntitySpecId()).longValue() == getIntent()
                .getLongExtra("entity_spec_id_for_form_fill_from_entities",
                        0L)) {

            // Writes the entity id as a decimal string, so a missing extra gives "0".
            item.setValue(String.valueOf(getIntent().getLongExtra(
                    "entity_id_for_form_fill_from_entities", 0L)));

        }

    }

    /**
     * The action code picks the outcome when the user submits: 1 approves, -1 rejects, 2 resubmits
     * and 3 cancels, and each gets the typed remarks. Any other code closes the dialog with no
     * effect. The resubmit flag is used only by action 2.
     */
    void showRemarksDialog(final long action, final boolean resubmit) {

        final EditText remarksInput = new EditText(this);
        AppUtils.styleEditText(remarksInput, getApplicationContext());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Remarks")
                .setMessage(in.dorsanex.siemens.R.string.workflow_remarks_label)
                .setView(remarksInput)
                .setPositiveButton(in.dorsanex.siemens.R.string.workflow_remarks_submit_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String remarks = remarksInput.getText()
                                        .toString();
                                if (action == 1) {
                                    approveForm(remarks);
                                } else if (action == -1) {
                                    rejectForm(remarks);
                                }else if (action == 2) {

                                    // Resubmission runs only when the stock check passes;
                                    // otherwise the dialog closes and nothing is sent.
                                    if (checkStockAvailable()) {
                                        resubmitForm(remarks, resubmit);
                                    }

                                }else if (action == 3) {
                                    cancelForm(remarks);
                                }
                            }
                        })
                .setNegativeButton(in.dorsanex.siemens.R.string.workflow_remarks_cancel_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        // Touching outside does not close the dialog, so the user has to pick submit or cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public EntityFieldSpec getFieldInfo(long entitySpecId, String fieldSpecId) {


        // The key joins the entity spec id and the field selector, so 3 and "name" give "3_name".
        // A null spec from the DAO is cached and returned on every later call.
        String key = entitySpecId + "_" + fieldSpecId;


        if (!fieldDefinitionCache.containsKey(key)) {


            EntityFieldSpec fieldSpec = EntityFieldSpecDao.getInstance(getApplicationContext())
                    .getBySelector(entitySpecId, fieldSpecId);
            fieldDefinitionCache.put(key, fieldSpec);


        }

        return fieldDefinitionCache.get(key);

    }

    @Override
    public boolean isInEditMode() {
        return editMode == FormController.ViewMode.EDIT;
    }

    @Override
    public String formatLimitedText(String text, String parentSectionSpecIds,
                                    Integer fractionMax, Integer positiveMax) {

        // The key order is parentSectionSpecIds, fractionMax, text, positiveMax. For example "5",
        // 2, "abc", 10 gives "5_2_abc_10", and null integers appear as "null" in the key.
        String key = parentSectionSpecIds + "_" + fractionMax + "_" + text + "_" + positiveMax;

        if (!formattedValueCache.containsKey(key)) {
            String value = fieldOptionStore.getSourceFieldExpression(text,
                    parentSectionSpecIds, fractionMax, positiveMax);
            formattedValueCache.put(key, value);
        }
        return formattedValueCache.get(key);
    }

    @Override
    public Long getIdByName(String selector) {
        // Caches the section id for each unique selector, including a null result, so a selector
        // is resolved through SectionFieldDao at most once.
        if (!specIdCache.containsKey(selector)) {
            SectionFieldDao sectionSpecDao  = SectionFieldDao.getInstance(getApplicationContext());
            specIdCache.put(selector,sectionSpecDao.getSectionIdByUniqueId(selector));
        }
        return specIdCache.get(selector);
    }

    @Override
    public Drawable getErrorIcon() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.summary1);
    }

    @Override
    public void setLayoutRes(int id) {

        // The item is looked up by its view id twice, once for the helper and once for
        // evaluateForm; both calls depend on the id matching a stored item.
        ItemHelper helper = ItemHelperFactory.createItemHelper(this, this,
                formContainer, FormItem.findItemByViewId(database, id));
        evaluateForm(FormItem.findItemByViewId(database, id));

        // A state that is visible but disabled is passed to the helper's filter check before the
        // field groups are refreshed and the reload is scheduled.
        VisibilityState state = new VisibilityState();
        state.setEnabled(false);
        state.setVisible(true);
        helper.matchesFilter(state);


        refreshFieldGroups();

        reloadFormAfterDelay();

    }

    /**
     * Reuses the stored form when localFormId is nonzero and otherwise starts a new Form.
     * localFormId must be non-null here, because comparing it with 0 unboxes it.
     */
    void saveForm(DatabaseWrapper db) {
        Form form;
        if (localFormId != 0) {
            form = formDao.getForm(localFormId);
        } else {
            form = new Form();
        }
        form.setDraft(true);
        form.setUploaded(false);
        // Sets the modification time equal to the creation time, and the force-perform flag
        // follows isDirty.
        form.setModificationTime(form.getCreationTime());
        form.setForcePerformActivity(isDirty);
        formDao.saveFormInDb(db, form, false, null);
    }

    @Override
    public SectionFieldSpec getRecordHolder(long recordId) {
        if (fieldDefinitionMap == null) {
            return null;
        }
        return fieldDefinitionMap.get(recordId);
    }

    /**
     * Collects the current values behind each field key and compares them with earlier values,
     * returning true when they differ or when no earlier value exists. The result starts as true
     * and becomes false only at the end, when nothing differed and the item has a value or a
     * reference value.
     */
    public boolean hasPendingChanges(FormItem items) {
        boolean isPendingChanges = true;

        HashMap<String, String> map = new HashMap<String, String>();
        HashMap<Integer, HashMap<String, String>> formFieldMap = new HashMap<>();

        Set<String> json = items.getFieldKeys(this);
        if (json != null) {

            for (String key : json) {
                // Only the first "_" segment is used as the selector: "S12_3" gives "S12", which
                // takes the section path, while "45_2" gives "45", which is looked up as a single
                // item.
                String[] fieldKeys = TextUtils.split(key, "_");
                String prefix = fieldKeys[0];
                if (prefix.startsWith("S")) {
                    HashMap<String, String> sMap = new HashMap<String, String>();
                    List<FormItem> sectionItems = FormItem
                            .findSectionItemsBySelector(database, prefix,
                                    items.getSectionIndex());
                    if (sectionItems != null && sectionItems.size() > 0) {
                        for (FormItem formItem : sectionItems) {
                            if(formItem!=null){
                                if (isEditableType(formItem)) {
                                    // Editable items record their plain value, except types 14, 7,
                                    // 15, 17 and 30, which record their reference value.
                                    // Non-editable items are skipped unless they are one of those
                                    // types.
                                    if(formItem.getFieldType()!=14 && formItem.getFieldType()!=7 && formItem.getFieldType()!=15 && formItem.getFieldType()!=17 && formItem.getFieldType()!=30){
                                        sMap.put(key, formItem.getValue());
                                        // One sMap is shared by every item in the section, so each
                                        // section index it is stored under points to the same map.
                                        formFieldMap.put(formItem.getSectionIndex(),sMap);
                                    }else{
                                        sMap.put(key, formItem.getReferenceValue());
                                        formFieldMap.put(formItem.getSectionIndex(),sMap);
                                    }

                                }else{
                                    if(formItem.getFieldType()!=14 && formItem.getFieldType()!=7 && formItem.getFieldType()!=15 && formItem.getFieldType()!=17 && formItem.getFieldType()!=30){
                                        continue;
                                    } else{
                                        sMap.put(key, formItem.getReferenceValue());
                                        formFieldMap.put(formItem.getSectionIndex(),sMap);
                                    }
                                }
                            }

                        }
                    }
                } else {
                    FormItem formItem = FormItem.findItemBySelector(database,
                            prefix, null);
                    if (formItem != null) {
                        if (isEditableType(formItem)) {
                            if(formItem.getFieldType()!=14 && formItem.getFieldType()!=7 && formItem.getFieldType()!=15 && formItem.getFieldType()!=17 && formItem.getFieldType()!=30){
                                map.put(key, formItem.getValue());
                            }else{
                                map.put(key, formItem.getReferenceValue());
                            }

                        }else{
                            if(formItem.getFieldType()!=14 && formItem.getFieldType()!=7 && formItem.getFieldType()!=15 && formItem.getFieldType()!=17 && formItem.getFieldType()!=30){
                                continue;
                            } else{
                                map.put(key, formItem.getReferenceValue());
                            }
                        }
                    }
                }
            }
            // The flat path is taken whenever any non-section value was found; in that case the
            // section maps are never compared.
            if (map.size() > 0) {

                if (!AppUtils.mapsEqual(getFieldValues(items, map), map)) {
                    isPendingChanges = true;
                    getFieldValues(items, map);

                    return isPendingChanges;
                }
            } else {
                // With neither flat nor section values the method reports pending changes at once.
                if (formFieldMap.size() <= 0) {
                    return isPendingChanges;
                }

                HashMap<Integer, HashMap<String, String>> formMap = getFormFieldMap(items, formFieldMap);
                // When no earlier section map is stored, the current one is cached for next time
                // and the change is treated as pending.
                if (formMap == null) {
                    cacheFormMap(items, formFieldMap);
                    isPendingChanges = true;
                    return isPendingChanges;
                }
                Object[] keys = formMap.keySet().toArray();
                boolean sectionChanged = false;
                // Every stored section index is checked, and a single differing section is enough
                // to cache the new maps and report a change.
                for (int i = 0; i < keys.length; i++) {
                    if (!AppUtils.mapsEqual(formMap.get(keys[i]),
                            formFieldMap.get(keys[i]))) {
                        sectionChanged = true;
                    }
                }
                if (sectionChanged) {
                    isPendingChanges = true;
                    cacheFormMap(items, formFieldMap);
                    return isPendingChanges;
                }

            }

            // Reached only when no difference was found; the item still counts as changed unless
            // it has a value or a reference value.
            if (items.getValue() != null || items.getReferenceValue() != null) {

                isPendingChanges = false;
            }
        }

        return isPendingChanges;
    }

    /**
     * The section index comes from getRecordId before the loop, so every appended group uses the
     * same index. Each id string must parse as a long, otherwise Long.parseLong throws
     * NumberFormatException.
     */
    public void addEntitiesToSection(Long sectionSpecId,
                                     List<String> localEntityIdStrings) {



        SectionSpec sectionSpec = SectionSpecDao.getInstance(getApplicationContext()).getSectionSpec(sectionSpecId);
        long sectionIndex = getRecordId(sectionSpec);



        for (int index = 0; index < localEntityIdStrings.size(); index++) {
            // check if entity already added to section
            boolean hasLocalValueInSection = FormItem.hasLocalValueInSection(
                    database, sectionSpecId,
                    Long.parseLong(localEntityIdStrings.get(index)));
            // Entities already present in the section are skipped, so duplicate ids add one row at
            // most; a new record is inserted for each entity that is appended.
            if (!hasLocalValueInSection) {
                FormItem.addSectionGroupAppended(this, sectionSpecId,
                        insertRecord(sectionSpec),
                        Long.valueOf(localEntityIdStrings.get(index)), null,
                        null, sectionIndex);



            }
        }
        // Runs once after all entities are handled, including when the list was empty.
        clearFields();
    }

    @Override
    public Drawable getDividerDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.divider);
    }

    @Override
    public View createItemView(FormItem item) {
        // Does not create a view: it finds the existing view with the item's view id under
        // formContainer, and returns null if none is there.
        return formContainer.findViewById(item.getViewId());
    }

    public void submitForm() throws JSONException {
        // disable syncing while the form is submitted
        SyncService.syncEnabled = false;

        // Sync is switched off through the static flag before the URL is fetched and the payload
        // is built.
        String url = fetchSubmission();

        FormJsonBuilder builder = new FormJsonBuilder(context);

        // The next local form id is the last stored id plus one, for example 41 becomes 42, and
        // every field and answer built below carries it.
        Long formServerId = formDao.getLastFormId() + 1L;

        List<FormItem> items = FormItem.findPageItems(database, null);
        List<FormField> fieldList = new ArrayList<>();
        List<Answer> answerList = new ArrayList<>();

        List<FormItem> sectionItemsList = new ArrayList<>();
        List<FormItem> fieldItemsList = new ArrayList<>();
        List<FormItem> dependentItemList = new ArrayList<>();

        for (FormItem item : items) {
            // Items of type 2 are sections: each of their sub-items becomes an Answer with its
            // section index. All other page items become FormFields with a display order.
            if (item.getItemType() == 2) {
                List<FormItem> subItems = FormItem.findSectionItems(database,
                        item.getSectionSpecId());

                for (FormItem subItem : subItems) {
                    Answer answer = new Answer();
                    answer.setLocalFormId(formServerId);
                    answer.setSectionSpecId(subItem.getSectionSpecId());
                    answer.setFieldSpecId(subItem.getFieldSpecId());
                    answer.setValue(subItem.getValue());
                    answer.setFieldName(subItem.getFieldName());
                    // The field type is copied only when present, because passing a null Integer
                    // to the setter would unbox it.
                    if (subItem.getFieldType() != null) {
                        answer.setFieldType(subItem.getFieldType());
                    }
                    answer.setSectionIndex(subItem.getSectionIndex());
                    answer.setReferenceValue(subItem.getReferenceValue());
                    answer.setFormId(formId);
                    answerList.add(answer);

                    // Field types 12, 13, 27, 22 and 33 also go to the payload builder in separate
                    // lists. Section sub-items join sectionItemsList and dependentItemList, and
                    // page items join sectionItemsList and fieldItemsList.
                    if (subItem.getFieldType() != null
                            && (subItem.getFieldType() == 12 || subItem.getFieldType() == 13
                            || subItem.getFieldType() == 27 || subItem.getFieldType() == 22 || subItem.getFieldType() == 33)) {
                        sectionItemsList.add(subItem);
                        dependentItemList.add(subItem);
                    }
                }

            } else {
                FormField formField = new FormField();
                formField.setFieldSpecId(item.getFieldSpecId());
                formField.setValue(item.getValue());
                formField.setFieldName(item.getFieldName());
                if (item.getFieldType() != null) {
                    formField.setFieldType(item.getFieldType());
                }
                formField.setReferenceValue(item.getReferenceValue());
                formField.setDisplayOrder(item.getDisplayOrder());
                formField.setFormId(formId);

                formField.setLocalFormId(formServerId);
                fieldList.add(formField);

                if (item.getFieldType() != null
                        && (item.getFieldType() == 12 || item.getFieldType() == 13 || item.getFieldType() == 27 || item.getFieldType() == 22 || item.getFieldType() == 33)) {
                    sectionItemsList.add(item);
                    fieldItemsList.add(item);
                }
            }
        }

        String json = builder.buildPayload(actionSpecId, localWorkId, formId,
                fieldList, sectionItemsList, answerList, fieldItemsList,dependentItemList);
        // The finished JSON is posted to the fetched URL by FormSubmitTask.
        new FormSubmitTask(url, json).execute();
    }

    @Override
    public void showMessage(String message) {
        // Stores the message in formName; nothing is displayed from this method.
        formName = message;
    }

    @Override
    public void updateRecord(long sectionIndex, SectionFieldSpec spec) {
        if (fieldDefinitionMap == null) {
            fieldDefinitionMap = new ConcurrentHashMap<Long, SectionFieldSpec>();
        }
        // A later spec for the same section index replaces the earlier one.
        fieldDefinitionMap.put(sectionIndex, spec);
    }

    public HashMap<String, String> getFieldValues(FormItem items,
                                                  HashMap<String, String> json) {
        return formValuesByField.get(items);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        // Before the request code is handled, focus moves back to the nearest earlier field of
        // type 1, 2 or 16. For example, a result for view 305, a type-5 field, moves to 304 if 304
        // is type 2. Every lower view id reached during the walk must map to an item.
        super.onActivityResult(requestCode, resultCode, data);

        SectionFieldDao fieldSpecDao = SectionFieldDao.getInstance(getApplicationContext());
        FormItem item = FormItem.findItemByViewId(database, requestCode);
        FieldSpec baseSpec = null;
        int currentRequestCode = requestCode;
        if (item != null) {
            baseSpec = fieldSpecDao.getFieldSpecById(item.getFieldSpecId());
        }
        // step back to the nearest item whose field type is 1, 2 or 16 and focus it
        while (baseSpec != null && baseSpec.getFieldType() != 1 && baseSpec.getFieldType() != 2 && baseSpec.getFieldType() != 16 ) {
            currentRequestCode--;
            baseSpec = fieldSpecDao.getFieldSpecById(FormItem.findItemByViewId(database, currentRequestCode).getFieldSpecId());
        }

        FormItem item2 = FormItem.findItemByViewId(database, currentRequestCode);
        if (item2 != null) {
            View view = createItemView(item2);
            if (view != null) {
                view.requestFocus();
            }
        }
        // Every cancelled result returns here before any branch runs; only request code 1 also
        // ends the pending transaction.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1 ) {
                if (dbTransaction != null) {
                    dbTransaction.endTransaction();
                }
            }
            return;
        }
        if (resultCode == RESULT_OK
                && requestCode == 5001 && data != null) {
            // Relaunching in edit mode needs a local form id; without one the result is ignored.
            if (localFormId != null) {
                relaunchInEditMode();
            }
        } else if (resultCode == RESULT_OK
                && requestCode == 1202 && data != null) {

            LocationRecord location = LocationCaptureActivity.getLocationRecord(data);
            ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
            boolean forceCheckin = data.getBooleanExtra("forceCheckIn",false);
            // Check-in from the form runs only when a local form exists, and the location, cell
            // info and force flag come from the capture result.
            if (localFormId != null) {
                Intent sourceIntent = getIntent();
                AppUtils.checkInFromForm(customerId,null,listener,this,forceCheckin,location,neighboringCellInfo,false,localFormId,false,null,true, sourceIntent);
            }
        } else if (resultCode == RESULT_OK
                && requestCode == 2200 && data != null) {
            LocationRecord location = LocationCaptureActivity.getLocationRecord(data);
            ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
            boolean forceCheckin = data.getBooleanExtra("forceCheckIn",false);
            // Check-in and check-out both pass 1202 as the request code for their next step, so
            // that step's result returns to the branch above.
            AppUtils.performCheckIn(customerId,null,listener,this,forceCheckin,location,neighboringCellInfo,1202);

        } else if (resultCode == RESULT_OK
                && requestCode == 4200 && data != null) {
            LocationRecord location = LocationCaptureActivity.getLocationRecord(data);
            ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
            boolean forceCheckin = data.getBooleanExtra("forceCheckIn",false);
            AppUtils.performCheckOut(customerId,null,listener,this,forceCheckin,location,neighboringCellInfo,1202);
        }  else if (resultCode == RESULT_OK
                && requestCode == 5004 && data != null) {
            Long parentEntitySpecId = SettingsStore.getInstance(getApplicationContext()).getLong("checkInCustomer");

            // This local customerId hides the field; the form opened for the customer uses the id
            // from the result, defaulting to 0, together with the parent entity spec saved under
            // "checkInCustomer".
            long customerId = Long.valueOf(data.getLongExtra(LocationCaptureActivity.localCustomerKey,0));
            FormController.FormAction mode = FormController.FormAction.FILL_CUSTOMER_FORM;
            Intent intent = AdvancedFormActivity.createEditIntent(this, customerId,
                    mode, parentEntitySpecId, null, false);
            startActivity(intent);

        } else if (requestCode == 1) {
            // This branch does not check for RESULT_OK, since cancellations have already returned.
            // A missing location skips the save, and saveAsDraft defaults to false.
            LocationRecord location = LocationCaptureActivity.getLocationRecord(data);
            if (location != null) {
                boolean isDraft = false;
                if(data.hasExtra("saveAsDraft")){
                    isDraft =  data.getBooleanExtra("saveAsDraft",false);
                }

                ArrayList<NeighboringCellInfoDto> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                new SaveFormTask(isDraft, location,neighboringCellInfo).execute();

            }
        } else if (requestCode == 16) {
            clearFlag();
        } else if (requestCode == 15) {

            // Whether a follow-up was created decides the save path: populateEmployee when it was,
            // otherwise a plain draft save. Both use the shared transaction.
            boolean create = data.getBooleanExtra("created", false);
            followUpWork = (Work) data.getSerializableExtra("followUpWork");
            followUpWorkStatusId = data.getLongExtra("followUpWorkStatusId", 0);
            if (create) {
                Form form = (Form) data.getSerializableExtra("form");
                boolean canFormWorkFlowStatus = data.getBooleanExtra("canFormWorkFlowStatus", false);
                populateEmployee(form, canFormWorkFlowStatus, false, true, false, dbTransaction);
            } else {
                saveForm(dbTransaction);
            }
        }  else if (requestCode == 112) {
            List<String> localFormIds = data
                    .getStringArrayListExtra("localFormIds");

            // Each returned local form id is added as a section group at the next index under the
            // section spec from the result, defaulting to 0; the fields are cleared once
            // afterwards.
            if (localFormIds != null && localFormIds.size() > 0) {

                hasLocalForms = false;
                for (String localFormIdStr : localFormIds) {
                    FormItem.addSectionGroupAtNextIndex(this,
                            data.getLongExtra("sectionSpecId", 0), null, null,
                            null, null, null,
                            Long.parseLong(localFormIdStr));
                }

                clearFields();

            }
        } else if (requestCode == 119) {
            // A form with an enabled configuration uses its mapped type-4 field to find the target
            // section. Without one, only the listed form ids map to fixed section selectors, and
            // any other form adds nothing.
            if (actionHelper.hasEnabledConfiguration(formUuid)) {
                HashMap<Integer, String> fieldSpecMap = fieldMappings
                        .getFieldSpecMapByType(formUuid, 1, 4);
                if (fieldSpecMap.size() > 0) {
                    createSupplementaryItems(getIdByName(fieldSpecMap.get(4)),
                            (List<Long>) data
                                    .getSerializableExtra("localEntityIds"),
                            fieldSpecMap);
                }
            } else if (formUuid.equals("306df11d-967e-46c3-ae98-cb48a42bd307")) {
                Long sectionSpecIds = getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5");
                createFieldItems(sectionSpecIds,
                        (List<Long>) data
                                .getSerializableExtra("localEntityIds"));
            } else if (formUuid.equals("a3334edd-1884-4601-be10-43c232e3ceff")) {
                Long sectionSpecIds = getIdByName("c1436ab4-663f-4bad-b359-8b2f1ce0289f");
                createFieldItems(sectionSpecIds,
                        (List<Long>) data
                                .getSerializableExtra("localEntityIds"));
            } else if (formUuid.equals("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")) {
                Long sectionSpecIds = getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5");
                createFieldItems(sectionSpecIds,
                        (List<Long>) data
                                .getSerializableExtra("localEntityIds"));
            }
        } else if (requestCode == 1112) {
            bluetoothConnected = false;

            long sectionSpecId = data.getLongExtra("section_spec_id", 0);
            List<String> localEntityIdStrings = data
                    .getStringArrayListExtra("localEntityIds");
            addEntitiesToSection(sectionSpecId, localEntityIdStrings);
        } else if (requestCode > 201) {
            ItemHelper helper = ItemHelperFactory.createItemHelper(this, this,
                    formContainer, FormItem.findItemByViewId(database, requestCode));
             helper.onActivityResult(requestCode, resultCode, data);
             evaluateForm(FormItem.findItemByViewId(database, requestCode));

            VisibilityState state = new VisibilityState();
            state.setEnabled(false);
            state.setVisible(true);
            helper.matchesFilter(state);

        // Runs only in this branch, after the helper has handled the result and the form has been
        // re-evaluated.
        refreshFieldGroups();
    }
    }

    /**
     * Opens the remarks dialog with action 1, which approves; the resubmit flag is not used for
     * that action.
     */
    public void onApproveWorkflowButtonClick(View view) {
        showRemarksDialog(1L, false);
    }

}
