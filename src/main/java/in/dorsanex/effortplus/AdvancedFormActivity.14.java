/*
 * Activity that displays a dynamic form whose items (pages, fields, groups and section instances)
 * are read as FormItem records from a SQLite database, and keeps dependent state in step as values
 * change. A changed item flows through evaluateForm, which re-runs visibility and editability
 * rules (notifyItemChanged), remote data-source triggers (handleItemAction) and related handlers
 * over the item and its linked items. Several HashMap and ConcurrentHashMap fields memoize DAO
 * lookups for the activity's lifetime, keyed by strings built from the lookup arguments. Workflow
 * actions (resubmit, reject, cancel) update the stored workflow status for localFormId, request a
 * sync and close the screen.
 */
package in.dorsanex.effortplus;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.core.view.GestureDetectorCompat;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFilterFunctionFieldsMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSectionFieldDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormFilteringCriteria;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.ButtonStyle;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the form controller callbacks used by field helpers, the tab selection callbacks, and
 * the work sync listener; most overrides either return a field or memoize a DAO query.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {
    private long formId;
    private String key;
    private String formUuid;

    private Long customerId;
    private String action;
    private Long actionSpecId;
    private Long referenceId;
    private Long actionSpecId2;
    private boolean allowEdit;
    private ViewMode editMode;

    private Long localFormId;
    private Long localWorkId;
    private boolean isDirty;
    private Long localCustomEntityId;
    private Integer jobStateId;
    private Boolean isForceCheckIn;

    private LinearLayout formContainer;
    private LinearLayout expandQuickLinks;
    private Boolean cardViewStyle;
    private Button actionButton;
    private Button secondaryButton;
    private Location lastLocation;

    private LinearLayout footerLayout;
    private FormAction actionMode;
    private FormAction actionMode2;
    private boolean isCancelling;
    private boolean isFormLocked;
    private boolean isRestored;
    /**
     * Job exposed to field helpers through getJob.
     */
    private Job formDataStore;

    private View headerView;
    /**
     * Number of root pages; set by finishEditing and read by dispatchTouchEvent, which hands
     * touches to the gesture detector only when there is more than one page.
     */
    private int pageCount;
    private GestureDetectorCompat gestureDetector;
    private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();

    /**
     * Dialogs tracked by the activity; showDialog removes entries, and does nothing while the list
     * is null.
     */
    private ArrayList<Dialog> dialogs;
    boolean isDraftSaved;
    /**
     * Gate for finishEditing: while false, no views are built and only a warning is logged.
     */
    private boolean hasLocalForms = false;
    private SettingsStore preferences;
    private SectionFieldDao fieldIdMapper;
    private FormSpecDao formSpecDao;
    private SectionFieldStore assignmentStore;
    private FormRepository formDao;
    private ActivitySpecDao appStateStore;
    private WorkFormAutoFillSpecStore formTracker;
    private EntityFilterFunctionFieldsMappingDao fieldOptionStore;
    private SQLiteDatabase database;
    private Work followUpWork;
    private boolean hasSaveFailed = false;

    /**
     * Static, so shared by every instance of the activity; clearLog resets it to 0.
     */
    public static int currentPage;

    /**
     * Created lazily by saveRecord; loadRecord returns null for every id until the first save.
     */
    private ConcurrentHashMap<Long, SectionSpec> fieldSpecCache;
    /**
     * Created lazily by attachEntity on first use.
     */
    private ConcurrentHashMap<Long, FieldSpec> fieldCache;
    private ConcurrentHashMap<String, Object> valueCache;

    /**
     * Static buffer shared across instances; clearLog empties it in place, so it must already
     * exist when clearLog runs.
     */
    public static StringBuilder warningMessage;
    public static int errorCount;

    List<HashMap> previousValueMaps = new ArrayList<>();
    List<Double> amounts = new ArrayList<>();
    /**
     * Keyed by item view id; cacheFormMap overwrites the entry for that id on every call.
     */
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> fieldMapByGroup;
    private boolean isSyncing = false;
    private boolean isSyncing2 = false;
    /**
     * Memo for getOrCreateRecordId, keyed "parentSpecId_lookupKey".
     */
    HashMap<String, Long> longValuesByKey = new HashMap<>();
    HashMap<String, Double> amountsByKey;
    /**
     * Memo for findEntity; null results are stored too, so a failed lookup is not retried.
     */
    HashMap<String, FieldSpec> fieldSpecCacheByKey = new HashMap<>();
    /**
     * Memo for isValidValue, keyed by defaultValue alone, so a later call with the same
     * defaultValue gets the first stored answer whatever functionName it passes.
     */
    HashMap<String, Boolean> booleanValuesByKey = new HashMap<>();
    /**
     * Memo for resolveFormattedText, holding null results as well.
     */
    HashMap<String, String> formattedCache = new HashMap<>();
    /**
     * Last visibility passed to applyItemState, keyed by the item's view id as a string.
     */
    HashMap<String, Boolean> visibilityMap = new HashMap<>();
    private HashMap<Integer, Long> fieldSpecIds;

    @Override
    public String resolveFormattedText(String token, String expr, Integer index, Integer offset, String rootToken) {
        // All five arguments are joined with underscores, e.g. expr "E", index 0, token "T",
        // offset 1, rootToken "R" give "E_0_T_1_R"; a null argument appears as "null" in the key.
        String key = expr + "_" + index + "_" + token+ "_" + offset + "_" + rootToken;
        // containsKey rather than a null check, so a null answer from the DAO is cached and the
        // query runs once per key.
        if (!formattedCache.containsKey(key)) {
            String val = fieldOptionStore.getSourceFieldExpressionByParameter(token, expr, index,offset,rootToken);
            formattedCache.put(key, val);
        }
        return formattedCache.get(key);
    }

    @Override
    public long insertRecord(SectionSpec spec) {
        // The spec value must hold a decimal long; anything else makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(spec.getValue());
    }

    void resubmitForm(String message, boolean relaunch) {
        // Marks the stored workflow status for this form as a pending resubmission (count 2,
        // status 0, active) with the user's message as its note, then asks for a sync so the
        // server can confirm.
        WorkFlowStatusDao store = WorkFlowStatusDao.getInstance(getApplicationContext());
        ButtonStyle item = store.findByLocalFormIdFromDefaultDb(localFormId);
        item.setCount(2L);
        item.setMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        item.setStatus(0L);
        item.setActive(true);
        item.setNote(message);
        store.save(item, null);
        AppUtils.requestSync(getApplicationContext(), "ResubmitFormInAdvFormAct");
        // With relaunch, the same intent is started again after finish so the screen reopens on
        // the current form; otherwise the activity just closes.
        if (relaunch) {
            Intent launchIntent = getIntent();
            finish();
            startActivity(launchIntent);
        } else {
            finish();
        }
    }

    void rejectForm(String message) {
        WorkFlowStatusDao store = WorkFlowStatusDao.getInstance(getApplicationContext());
        ButtonStyle item = store.findByLocalFormIdFromDefaultDb(localFormId);
        // Same sequence as resubmitForm, with count -1 marking a rejection; the activity always
        // closes afterwards.
        item.setCount(-1L);
        item.setMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
        item.setStatus(0L);
        item.setActive(true);
        item.setNote(message);
        store.save(item, null);
        AppUtils.requestSync(getApplicationContext(), "RejectFormInAdvFormAct");
        finish();
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_content_remove_inverse);
    }

    /**
     * Tab callback: hides the soft keyboard for whichever view inside the form layout holds focus,
     * then refreshes the tab buttons.
     */
    @Override
    public void F0(TabLayout.Tab tab) {

        View focusedViewFail = findViewById(in.dorsanex.siemens.R.id.formLinearLayout).findFocus();
        if (focusedViewFail != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedViewFail.getWindowToken(), 0);
        }
        updateTabButtons();
    }

    @Override
    public ArrayList<FormFilteringCriteria> getChildItems(FormItem item) {
        FormFilteringDao store = FormFilteringDao.getInstance(getApplicationContext());
        // Filter type 1 is used for items outside any section instance and 2 for items inside one.
        int type = (item.getSectionInstanceId() == null) ? 1 : 2;
        ArrayList<FormFilteringCriteria> filters = store.getFilteringCriterias(formId, item.getFieldSpecId(), type);
        if (filters != null) {
            for (FormFilteringCriteria filter : filters) {
                // Only filters that reference another field get a value; the referenced item is
                // searched within the requesting item's section instance.
                if (!TextUtils.isEmpty(filter.getReferenceFieldExpressionId())) {
                    FormItem referenced = FormItem.findItemBySelector(database, filter.getReferenceFieldExpressionId(), item.getSectionInstanceId());
                    String referencedValue = null;
                    if (referenced != null) {
                        // Item types decide how the referenced value is turned into the value sent
                        // with the filter: 3, 4, 11 and 19 use the remote value, 7, 14 and 15 map
                        // a local row id to a server-side id, 25 depends on both sides being form
                        // dropdowns, and anything else uses the display text.
                        switch (referenced.getType()) {
                            case 3:
                            case 4:
                                referencedValue = referenced.getRemoteValue();
                                break;
                            case 7:
                                // An empty local value leaves referencedValue null, so the filter
                                // is sent without a value.
                                if (!TextUtils.isEmpty(referenced.getLocalValue())) {
                                    // e.g. a local value of "42" is looked up as customer row 42
                                    // and its remote id is concatenated into a string.
                                    long localRecordId = Long.parseLong(referenced.getLocalValue());
                                    referencedValue = "" + CustomerRepository.getInstance(getApplicationContext()).getRemoteIdOf(localRecordId);
                                }
                                break;
                            case 14:
                                if (!TextUtils.isEmpty(referenced.getLocalValue())) {
                                    long localEntityId = Long.parseLong(referenced.getLocalValue());
                                    referencedValue = "" + EntityDao.getInstance(getApplicationContext()).getRemoteEntityId(localEntityId);
                                }
                                break;
                            case 15:
                                if (!TextUtils.isEmpty(referenced.getLocalValue())) {
                                    long localEmployeeRowId = Long.parseLong(referenced.getLocalValue());
                                    referencedValue = "" + EmployeeDao.getInstance(getApplicationContext()).getEmpIdByRowId(localEmployeeRowId);
                                }
                                break;
                            case 11:
                            case 19:
                                referencedValue = referenced.getRemoteValue();
                                break;
                            case 25:
                                FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
                                FieldSpec referencedForm = fieldSpecDao.getFieldSpecByUniqueId(filter.getReferenceFormFormFieldSpecUniqueId());
                                FieldSpec requestingItem = fieldSpecDao.getCachedFieldSpec(filter.getFieldSpecId());
                                FieldSpec item2 = SectionFieldDao.getInstance(getApplicationContext()).getFieldSpecById(filter.getFieldSpecId());
                                // Form dropdowns on both sides resolve to the referenced form's server id
                                if (!TextUtils.isEmpty(referenced.getLocalValue())
                                        && referencedForm.getFieldType() == 25
                                        && ((requestingItem != null && requestingItem.getFieldType() == 25)
                                        || (item2 != null && item2.getFieldType() == 25))) {
                                    // The referenced item's local value is a local form id here;
                                    // the repository maps it to the form's remote id.
                                    long referencedLocalFormId = Long.parseLong(referenced.getLocalValue());
                                    FormRepository formStore = FormRepository.getInstance(getApplicationContext());
                                    referencedValue = "" + formStore.getRemoteId(referencedLocalFormId);
                                } else {
                                    // When either side is not a form dropdown or the referenced
                                    // item has no local value, the visible text is used instead.
                                    referencedValue = referenced.getDisplayValue();
                                }
                                break;
                            default:
                                referencedValue = referenced.getDisplayValue();
                                break;
                        }
                    }
                    // Runs even when the referenced item was not found, so any earlier value on
                    // the filter is replaced with null.
                    filter.setValue(referencedValue);
                }
            }
        }
        return filters;
    }

    @Override
    public void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);
    }

    @Override
    public void reset() {

        // Every field, group and instance is refreshed through its input helper; when the helper
        // reports that the view was cleared, dependent rules are re-run for that item. Items with
        // no view on screen are skipped.
        List<FormItem> elements = FormItem.findFieldsGroupsAndInstances(database);
        for (FormItem element : elements) {
            BaseInputHelper util = InputHelperFactory.createHelper(this, this, element);
            View view = getItemView(element);
            if (view != null) {
                boolean wasCleared = util.refreshView(view);
                if (wasCleared) {
                    evaluateForm(element);
                }
            }
        }
    }

    @Override
    public void saveRecord(long fieldSpecId, SectionSpec spec) {
        // Lazy creation lets loadRecord distinguish "nothing saved yet" (null map) from a missing
        // id.
        if (fieldSpecCache == null) {
            fieldSpecCache = new ConcurrentHashMap<>();
        }
        fieldSpecCache.put(fieldSpecId, spec);
    }

    void cancelForm(String message) {
        // Same sequence as rejectForm, with count 3 marking a cancellation.
        WorkFlowStatusDao store = WorkFlowStatusDao.getInstance(getApplicationContext());
        ButtonStyle item = store.findByLocalFormIdFromDefaultDb(localFormId);
        item.setCount(3L);
        item.setMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
        item.setStatus(0L);
        item.setActive(true);
        item.setNote(message);
        store.save(item, null);
        AppUtils.requestSync(getApplicationContext(), "CancelFormInAdvFormAct");
        finish();
    }

    @Override
    public boolean hasUnsavedChanges() {
        return isDirty;
    }

    public void relaunchInEditMode() {
        Intent i = getIntent();
        launchEditMode(i);
    }

    @Override
    public SectionSpec loadRecord(long fieldSpecId) {
        if (fieldSpecCache == null) {
            return null;
        }
        return fieldSpecCache.get(fieldSpecId);
    }

    @Override
    public String getFormName() {
        return key;
    }

    public void launchEditMode(Intent i) {
        // The relaunched screen opens in EDIT mode and carries the approval flag taken from
        // isSyncing2.
        i.putExtra("mode", ViewMode.EDIT);
        i.putExtra("is_from_Approval", isSyncing2);

        // A missing extra yields 0, which is still passed to getLatestVersionId so the form is
        // opened with the latest version of its spec.
        Long formSpecId = i.getLongExtra("formSpecId", 0);
        if (formSpecId != null) {
            formSpecId = formSpecDao.getLatestVersionId(formSpecId);
            i.putExtra("formSpecId", formSpecId);
        }
        boolean isActionMode = false;
        // Action mode holds only when the stored action_mode is exactly OPEN_ACTION_FORM.
        if (i.hasExtra("action_mode")) {
            isActionMode = ((FormAction) i.getSerializableExtra("action_mode")) == FormAction.OPEN_ACTION_FORM;
        }
        // An action form does not restart itself: it returns RESULT_FIRST_USER with
        // NeedToLaunchFormAgainWithEditAction and the ids needed, so the caller can launch it
        // again; otherwise the same intent is restarted with EDIT_FORM.
        if (isActionMode) {
            Intent result = new Intent();
            result.putExtra("NeedToLaunchFormAgainWithEditAction", true);
            result.putExtra("formSpecId", formSpecId);
            result.putExtra("localWorkId", localWorkId);
            result.putExtra("action_spec_id", actionSpecId2);
            result.putExtra("localFormId", localFormId);
            setResult(RESULT_FIRST_USER, result);
            finish();
        } else {
            if (localFormId != null) {
                i.putExtra("localFormId", localFormId);
            }
            i.putExtra("action_mode", FormAction.EDIT_FORM);
            finish();
            startActivity(i);
        }
    }

    @Override
    public void attachEntity(long fieldSpecId, FieldSpec spec) {
        if (fieldCache == null) {
            fieldCache = new ConcurrentHashMap<>();
        }
        fieldCache.put(fieldSpecId, spec);
    }

    @Override
    public long getRecordId(SectionSpec spec) {
        // Looks up a field spec id by type 14 within the spec's form, matched on the spec's value.
        return SectionFieldDao.getInstance(getApplicationContext()).getFieldSpecIdByTypeExtra(spec.getFormSpecId(), 14, spec.getValue());
    }

    @Override
    public void notifyItemChanged(FormItem modifiedItem) {
        VisibilityCriteriaStore specStore = VisibilityCriteriaStore.getInstance(getApplicationContext());
        List<VisibilityCriteria> groups;
        // Page items (type 2) find their criteria by page spec id; all other items use the field
        // spec id, together with the dependency level.
        if (modifiedItem.getItemType() == 2) {
            groups = specStore.getCriteriaList(formId, modifiedItem.getPageSpecId(), modifiedItem.getDependencyLevel());
        } else {
            groups = specStore.getCriteriaList(formId, modifiedItem.getFieldSpecId(), modifiedItem.getDependencyLevel());
        }
        if (groups == null) {
            return;
        }
        // The starting value comes from the first criterion's conjunction: 0 starts from false
        // (OR-style), any other value starts from true (AND-style), so each combination starts
        // from its neutral value.
        boolean anyActive = false;
        if (groups.get(0).getConjunction() == 0)
            anyActive = false;
        else
            anyActive = true;
        for (VisibilityCriteria spec : groups) {
            FormItem needed;
            String targetId = spec.getTargetFieldExpression();
            // Targets whose expression starts with "F" are searched without a section instance;
            // all others are searched within the changed item's section instance.
            if (targetId.startsWith("F")) {
                needed = FormItem.findItemBySelector(database, targetId, null);
            } else {
                needed = FormItem.findItemBySelector(database, targetId, modifiedItem.getSectionInstanceId());
            }
            if (needed == null) {
                continue;
            }
            // With ignoreHiddenFields set, a target that is hidden or read-only leaves the running
            // result untouched.
            if (spec.isIgnoreHiddenFields() && !needed.isVisibleAndEditable(this)) {
                continue;
            }
            boolean result = isConditionMet(needed, spec, null);
            boolean anyOld = anyActive;
            // Each criterion's own conjunction decides how its result merges: e.g. conjunctions 0,
            // 0 with results false, true give false||false = false, then false||true = true.
            if (spec.getConjunction() == 0) {
                anyActive = anyOld || result;
            } else {
                anyActive = anyOld && result;
            }
        }
        // Flag 2 makes the item read-only while the rules hold, flag 1 hides it, and flag 3 makes
        // it mandatory; the item is then saved back to the database.
        if (AppUtils.isFlagSet(modifiedItem.getVisibility(), 2)) {
            modifiedItem.setEditableThroughDependency(!anyActive);
        }
        if (AppUtils.isFlagSet(modifiedItem.getVisibility(), 1)) {
            modifiedItem.setVisibleThroughDependency(!anyActive);
        }
        if (AppUtils.isFlagSet(modifiedItem.getVisibility(), 3)) {
            modifiedItem.setMandatoryThroughDependency(anyActive);
        }
        modifiedItem.saveItem(database);
    }

    @Override
    public void finishEditing() {
        if (!hasLocalForms) {
            Log.w("AdvancedFormActivity", "showData before mFetchFormDataFinished");
            return;
        }
        // Each root item is one page; its vertical layout is reused when already present,
        // otherwise it is created with the item's view id, tagged "page" and added to the
        // container.
        List<FormItem> groups = FormItem.findRootItems(database);
        pageCount = groups.size();
        for (FormItem group : groups) {
            LinearLayout layout = formContainer.findViewById(group.getViewId());
            if (layout == null) {
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setId(group.getViewId());
                group.applyViewTags(layout, "page");
                if (Build.VERSION.SDK_INT >= 11) {
                    // Dividers are drawn between rows only when the card style is off.
                    if (!cardViewStyle) {
                        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                        layout.setDividerDrawable(getDividerDrawable());
                    }
                }
                formContainer.addView(layout);
            }
            addFormFieldViews(group, layout);
            // With several pages, only the layout whose page id matches the selected tab's TabItem
            // stays visible; the tab's tag must be a TabItem.
            if (groups.size() > 1) {
                TabLayout tabStrip = findViewById(in.dorsanex.siemens.R.id.tabs);
                int selectedTabPosition = tabStrip.getSelectedTabPosition();
                TabLayout.Tab tab = tabStrip.getTabAt(selectedTabPosition);
                TabItem selectedTab = (TabItem) tab.getTag();
                if (group.getPageId() == selectedTab.getPageId().intValue()) {
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public Long getCustomerId() {
        return actionSpecId;
    }

    @Override
    public void clearFields() {
        // Only edit mode resets the views; the delayed reload runs in every mode.
        if (isInEditMode()) {
            reset();
        }
        reloadFormAfterDelay();
    }

    @Override
    public Drawable getIconDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.horizontal);
    }

    @Override
    public void removeItem(FormItem modifiedItem) {
        // Works out whether this item's field feeds any data source request, and stores the answer
        // on the item for handleItemAction.
        if (!formSpecDao.canAccess(formId)) {
            modifiedItem.setAffectsRemoteFields(false);
            return;
        }
        DataSourceFormSpecDao dataSourceStore = DataSourceFormSpecDao.getInstance(getApplicationContext());

        List<FormSpecDataSource> dataSources = dataSourceStore.findByFormSpecUniqueId(formUuid);

        if (dataSources == null) {
            modifiedItem.setAffectsRemoteFields(false);
            return;
        }
        String source = modifiedItem.getFieldSpec(this).getUniqueId();
        DataSourceRequestHeaderDao headerStore = DataSourceRequestHeaderDao.getInstance(getApplicationContext());
        DataSourceRequestParamDao paramStore = DataSourceRequestParamDao.getInstance(getApplicationContext());
        // The first data source whose headers or parameters name this field sets the flag to true;
        // if none match, the flag keeps whatever value it already had.
        for (FormSpecDataSource source1 : dataSources) {
            List<DataSourceRequestHeader> headers = headerStore.getHeaders(source1.getFormSpecDataSourceId(), source);
            if (headers.size() > 0) {
                modifiedItem.setAffectsRemoteFields(true);
                return;
            }
            List<DataSourceRequestParam> params = paramStore.findByFormSpecIdAndFieldUniqueId(source1.getFormSpecDataSourceId(), source);
            if (params.size() > 0) {
                modifiedItem.setAffectsRemoteFields(true);
                return;
            }
        }
    }

    /**
     * Tab callback: clears the fields and then refreshes the tab buttons.
     */
    @Override
    public void Q0(TabLayout.Tab tab) {
        clearFields();
        updateTabButtons();
    }

    public void clearLog() {
        // Empties the static warning buffer in place, so any other holder of the same reference
        // sees it empty too.
        warningMessage.delete(0, warningMessage.length());

        currentPage = 0;
        errorCount = 0;
    }

    @Override
    public Job getJob() {
        return formDataStore;
    }

    @Override
    public boolean isValidValue(String defaultValue, String functionName) {
        boolean hasMapping;
        if (!booleanValuesByKey.containsKey(defaultValue)) {
            hasMapping = fieldOptionStore.existsByFunctionName(defaultValue, functionName);
            hasMapping = hasMapping && functionName.equalsIgnoreCase("Discount Filter");
            booleanValuesByKey.put(defaultValue, hasMapping);
        }

        return booleanValuesByKey.get(defaultValue);
    }

    /**
     * Tab callback that only refreshes the tab buttons.
     */
    @Override
    public void T(TabLayout.Tab tab) {
        updateTabButtons();
    }

    @Override
    public boolean applyItemState(FormItem item, Boolean visible) {
        // The view id as a string keys the map; the stored state is replaced by the passed one and
        // then returned.
        String key = "" + item.getViewId();

        if (!visibilityMap.containsKey(key)) {
            visibilityMap.put(key, visible);
        }
        if (visibilityMap.containsKey(key) && (visibilityMap.get(key) != visible)) {
            visibilityMap.put(key, visible);
        }
        return visibilityMap.get(key);
    }

    void saveAndExit() {
        // When a follow-up work exists, makes sure a mapping links this form to it; a new mapping
        // is marked follow-up and dirty so it is synced, while an existing one is saved again as
        // found.
        if (followUpWork != null) {
            WorkAttachmentFormMappingDao store = WorkAttachmentFormMappingDao.getInstance(getApplicationContext());
            WorkAttachmentsFormMappingDto follower = store.getByWorkAndForm(followUpWork.getLocalId(), localFormId);
            if (follower == null) {
                follower = new WorkAttachmentsFormMappingDto();
                follower.setLocalFormId(localFormId);
                follower.setLocalWorkId(followUpWork.getLocalId());
                follower.setFollowUpWork(true);
                follower.setDirty(true);
            }
            store.save(follower);
        }
        finish();
    }

    @Override
    public int getRequestCode() {
        // jobStateId is unboxed here, so it must be set before this is called or a
        // NullPointerException follows.
        return jobStateId;
    }

    // Only the first tag of the set is checked
    public boolean containsTag(String entry, Set<String> tags) {
        // e.g. tags {"a"} and entry "x<a>y" give true; an empty set gives false, and which tag is
        // first depends on the set's iteration order.
        Iterator<String> iterator = tags.iterator();
        return iterator.hasNext() && entry.contains("<" + iterator.next() + ">");
    }

    @Override
    public Drawable getDefaultDrawable() {
        return getResources().getDrawable(in.dorsanex.siemens.R.drawable.ic_action_refresh);
    }

    @Override
    public void showDialog(Dialog dialog) {
        // Removes the dialog from the tracked list and displays nothing; nothing happens while the
        // list is null.
        if (dialogs == null) {
            return;
        }
        dialogs.remove(dialog);
    }

    @Override
    public void handleItemAction(FormItem modifiedItem) {
        // Only items that removeItem flagged as feeding remote fields go on, which avoids querying
        // data sources for every change.
        if (!modifiedItem.isAffectsRemoteFields()) {
            return;
        }
        List<FormSpecDataSource> dataSources = DataSourceFormSpecDao.getInstance(getApplicationContext()).findByFormSpecUniqueId(formUuid);
        String source = modifiedItem.getFieldSpec(this).getUniqueId();
        for (FormSpecDataSource formSpecDataSource : dataSources) {
            DataSourceRequestHeaderDao headerStore = DataSourceRequestHeaderDao.getInstance(getApplicationContext());
            List<DataSourceRequestHeader> headers = headerStore.getHeaders(formSpecDataSource.getFormSpecDataSourceId(), source);
            DataSourceRequestParamDao paramStore = DataSourceRequestParamDao.getInstance(getApplicationContext());
            List<DataSourceRequestParam> params = paramStore.findByFormSpecIdAndFieldUniqueId(formSpecDataSource.getFormSpecDataSourceId(), source);
            if (headers.isEmpty() && params.isEmpty()) {
                continue;
            }
            // A data source tied to a section spec (id > 0) sends one request per instance of that
            // section; otherwise a single form-level request is sent.
            if (formSpecDataSource.getSectionSpecId() > 0) {
                List<FormItem> groups = FormItem.findSectionGroupItems(database, formSpecDataSource.getSectionSpecId(), false);
                for (FormItem group : groups) {
                    sendFormRequest(formSpecDataSource, group.getSectionInstanceId(), modifiedItem);
                }
            } else {
                sendFormRequest(formSpecDataSource, null, modifiedItem);
            }
        }
    }

    @Override
    public void styleButton(Button button) {
        // The white text color is applied only to a non-null button, while applyButtonStyle
        // receives the button either way.
        if (button != null) {
            button.setTextColor(getResources().getColor(in.dorsanex.siemens.R.color.white));
        }
        applyButtonStyle(button);
    }

    @Override
    public boolean isEditable() {
        FormFileRepository photoStore = FormFileRepository.getInstance(getApplicationContext());
        SectionFileDao audioStore = SectionFileDao.getInstance(getApplicationContext());
        boolean isOnline = AppUtils.isOnline(getApplicationContext());
        // Uses short-circuit evaluation: pending photo and audio uploads for this form are checked
        // only when background sync is on and allowed now.
        boolean hasPhotosWaitingForUpload = AppUtils.isBackgroundSyncEnabled(getApplicationContext())
                && AppUtils.canSyncNow(getApplicationContext(), false)
                && (photoStore.hasPendingUploads(getApplicationContext(), localFormId, isOnline)
                || audioStore.hasPendingUploads(getApplicationContext(), localFormId, isOnline));
        // Returns true whenever uploads are pending, and queues the transfer service first unless
        // it is already running.
        if (hasPhotosWaitingForUpload) {
            boolean isSyncRunning = AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService");
            if (isSyncRunning) {
                return true;
            }

            Intent startFileSyncIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
            BackgroundFileTransferService.enqueue(getApplicationContext(), startFileSyncIntent);
            return true;
        }
        return false;
    }

    @Override
    public long getOrCreateRecordId(long parentSpecId, String lookupKey, long fieldSpecId) {
        // e.g. parentSpecId 5 and lookupKey "F1" give key "5_F1"; fieldSpecId is not part of the
        // key, so the first result for a pair is reused.
        String key = parentSpecId + "_" + lookupKey;
        if (!longValuesByKey.containsKey(key)) {
            SectionFieldDao fieldIdMapper = SectionFieldDao.getInstance(getApplicationContext());
            FormSectionFieldDao sectionMapper = FormSectionFieldDao.getInstance(getApplicationContext());
            SectionFieldSpec section;
            // When fieldSpecId is mapped to the parent, the field is matched by formula; otherwise
            // it is matched by form and selector.
            if (sectionMapper.existsMapping(fieldSpecId, parentSpecId)) {
                section = fieldIdMapper.getFieldSpecByFormulaLike(parentSpecId, lookupKey);
            } else {
                section = fieldIdMapper.getFieldSpecByFormAndSelector(parentSpecId, lookupKey);
            }
            // The lookup must find a section field, since its section spec id is read without a
            // null check.
            longValuesByKey.put(key, section.getSectionSpecId());
        }
        return longValuesByKey.get(key);
    }

    public HashMap<Integer, HashMap<String, String>> cacheFormMap(FormItem item, HashMap<Integer, HashMap<String, String>> values) {
        fieldMapByGroup.put(item.getViewId(), values);
        return fieldMapByGroup.get(item.getViewId());
    }

    @Override
    public String getDisplayLabel() {
        return formUuid;
    }

    @Override
    public Long getSelectedId() {
        return localCustomEntityId;
    }

    public void evaluateForm(FormItem modifiedItem) {
        // Stores the "evaluate" setting as "true" before the pass starts.
        preferences.setSetting("evaluate", "true");
        List<FormItem> parents = getLinkedForms(modifiedItem);
        List<FormItem> related = collectRelatedForms(modifiedItem);
        List<FormItem> dependents = new ArrayList<>();
        // The first pass covers the changed item, its related items and the items linked to it;
        // linked items found during that pass get a second pass, so changes spread two levels
        // deep.
        related.addAll(parents);
        related.add(modifiedItem);
        for (FormItem importPage : related) {
            collectRelatedForms(importPage);
            openSubForms(importPage);
            processEntityForms(importPage);
            openSpecialForms(importPage);
            processChildForms(importPage);
            // handleItemAction runs last in each pass, after the other handlers have updated the
            // item.
            handleItemAction(importPage);
            dependents.addAll(getLinkedForms(importPage));
        }
        for (FormItem linked : dependents) {
            collectRelatedForms(linked);
            openSubForms(linked);
            processEntityForms(linked);
            openSpecialForms(linked);
            processChildForms(linked);
            handleItemAction(linked);
            getLinkedForms(linked);
        }
    }

    @Override
    public long getCurrentTime() {
        return formId;
    }

    @Override
    public Long getPendingId() {
        return customerId;
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swipes between pages are consumed only when there is more than one page; all other
        // touches go through normal dispatch.
        if (pageCount > 1) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public FieldSpec findEntity(long parentSpecId, String selector) {
        // Key is "parentSpecId_selector"; the spec found on the first call is served on later
        // calls for the same pair.
        String key = parentSpecId + "_" + selector;
        if (!fieldSpecCacheByKey.containsKey(key)) {
            FieldSpecDao fieldRegistry = FieldSpecDao.getInstance(getApplicationContext());
            FieldSpec spec = fieldRegistry.findBySelector(parentSpecId, selector);
            fieldSpecCacheByKey.put(key, spec);
        }
        return fieldSpecCacheByKey.get(key);
    }
}
