/*
 * Hosts a form-filling screen whose field items live as FormItem rows in a private in-memory
 * SQLite database, with DAO singletons supplying form, work, entity and stock data. Static factory
 * methods build the launching Intent, always setting "mode" and "action_mode" and usually
 * "formSpecId". When a field changes, dependent items, linked list fields and employee-filtered
 * fields are found in that database and refreshed through InputHelperFactory. Submission goes
 * through commitForm, which saves the form and optionally the owning work, while deductStock
 * checks quantities across units of measure. initServices must run before any method that reads
 * the DAO fields, and the FormItem table must exist before saved state is restored.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CustomEntityActivityDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFilterFunctionFieldsMappingDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormAutoFillSectionDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.LocalizeFormFieldDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.PromotionFormSpecDetailDao;
import in.dorsanex.effortplus.dao.QuickLinkDao;
import in.dorsanex.effortplus.dao.ReferenceFormInstanceSubmissionDao;
import in.dorsanex.effortplus.dao.ReportConfigDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.StockQuantityDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.EmployeeFieldFilter;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldData;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Passes itself as the FormController argument to FormSectionRenderer, InputHelperFactory and
 * ItemHelperFactory, so those helpers call back into this activity.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {
    /**
     * Static, so it is shared by every instance and outlives any one screen; showSubmitWarning
     * uses its current contents as the dialog message.
     */
    public static StringBuilder warningMessage;
    private Long localFormId;
    private LinearLayout formContainer;
    private LinearLayout footerLayout;
    private ArrayList<Dialog> activeDialogs;
    private SettingsStore settingsStore;
    private FieldSpecDao fieldSpecDao;
    private FormSpecDao formSpecDao;
    private SectionSpecDao sectionSpecDao;
    private FormRepository formRepository;
    private ActivitySpecDao activitySpecDao;
    private FormSubmissionStatusDao formSubmissionStatusDao;
    private CustomEntityActivityDao customEntityActivityDao;
    private FormSubmissionInstanceConfigDao formSubmissionInstanceConfigDao;
    private QuickLinkDao quickLinkDao;
    /**
     * Holds the one progress dialog that showProgressDialog creates; dismissDialog is called
     * before each new one is built.
     */
    private AlertDialog activeAlertDialog;
    private FormSubmissionDependencyDao formSubmissionDependencyDao;
    private ReportConfigDao reportConfigDao;
    private ReferenceFormInstanceSubmissionDao referenceFormInstanceSubmissionDao;
    private OfflineListUpdateDao offlineListUpdateDao;
    private WorkActionSpecDao workActionSpecDao;
    private WorkFlowStatusDao workFlowStatusDao;
    /**
     * Filled by the same WorkFlowStatusDao.getInstance call that fills workFlowStatusDao in
     * initServices.
     */
    private WorkFlowStatusDao workFlowStatusStore;
    private WorkFormAutoFillSpecStore workFormAutoFillSpecStore;
    private FormAutoFillSectionDao formAutoFillSectionDao;
    private PromotionDiscountStore promotionDiscountStore;
    private EmployeeDao employeeDao;
    private EntityFieldDao entityFieldDao;
    private StockQuantityDao stockQuantityDao;
    /**
     * Read by commitForm only when updateWork is true, so it must be set before such a commit.
     */
    private Work work;
    private EntityFilterFunctionFieldsMappingDao entityFilterFunctionFieldsMappingDao;
    /**
     * Passed to WorkStatusHistoryDao.updateSyncStatus, while the WorkStatusStore lookup in
     * needsStatusCheck uses localWorkId.
     */
    private long workId;
    private EntityDao entityDao;
    private StockFilterDao stockFilterDao;
    private boolean isFromRoutePlan;
    private PromotionFormSpecDao promotionFormSpecDao;
    private SectionFieldDao sectionFieldDao;
    private long startTime;
    /**
     * Restricts the list and employee filter lookups in getLinkedForms and openSpecialForms to
     * criteria defined for this form spec.
     */
    private long formSpecId;
    /**
     * A fresh in-memory database per initDatabase call; its FormItem rows exist only while the
     * process lives, which is why initDatabase hands saved state to restoreState.
     */
    private SQLiteDatabase database;
    private DatabaseWrapper mainDatabase;
    private Long localWorkId;
    private boolean isSyncing = false;


    /**
     * Reacts only to the action "download_progress" (compared ignoring case) when a "percentage"
     * extra is present. It forwards the field spec id and percentage to onDownloadProgress. A
     * missing "fieldSpecId" extra reaches it as 0, Bundle's default for getLong.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                AdvancedFormActivity.this.onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
            }
        }
    }

    /**
     * Fills the DAO fields from application-context singletons. FieldsDao, LocalizeFormFieldDao
     * and PromotionFormSpecDetailDao are fetched without keeping the result, so the only effect is
     * whatever their getInstance does.
     */
    private void initServices() {
        settingsStore = SettingsStore.getInstance(getApplicationContext());
        formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        FieldsDao.getInstance(getApplicationContext());
        sectionSpecDao = SectionSpecDao.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());
        activitySpecDao = ActivitySpecDao.getInstance(getApplicationContext());
        customEntityActivityDao = CustomEntityActivityDao.getInstance(getApplicationContext());
        quickLinkDao = QuickLinkDao.getInstance(getApplicationContext());
        reportConfigDao = ReportConfigDao.getInstance(getApplicationContext());
        workActionSpecDao = WorkActionSpecDao.getInstance(getApplicationContext());
        employeeDao = EmployeeDao.getInstance(getApplicationContext());
        offlineListUpdateDao = OfflineListUpdateDao.getInstance(getApplicationContext());
        workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        LocalizeFormFieldDao.getInstance(getApplicationContext());
        fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
        entityFieldDao = EntityFieldDao.getInstance(getApplicationContext());
        entityFilterFunctionFieldsMappingDao = EntityFilterFunctionFieldsMappingDao.getInstance(getApplicationContext());
        stockQuantityDao = StockQuantityDao.getInstance(getApplicationContext());
        entityDao = EntityDao.getInstance(getApplicationContext());
        fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
        formSubmissionStatusDao = FormSubmissionStatusDao.getInstance(getApplicationContext());
        formSubmissionInstanceConfigDao = FormSubmissionInstanceConfigDao.getInstance(getApplicationContext());
        formSubmissionDependencyDao = FormSubmissionDependencyDao.getInstance(getApplicationContext());
        referenceFormInstanceSubmissionDao = ReferenceFormInstanceSubmissionDao.getInstance(getApplicationContext());
        workFlowStatusStore = WorkFlowStatusDao.getInstance(getApplicationContext());
        workFormAutoFillSpecStore = WorkFormAutoFillSpecStore.getInstance(getApplicationContext());
        formAutoFillSectionDao = FormAutoFillSectionDao.getInstance(getApplicationContext());
        promotionDiscountStore = PromotionDiscountStore.getInstance(getApplicationContext());
        stockFilterDao = StockFilterDao.getInstance(getApplicationContext());
        PromotionFormSpecDetailDao.getInstance(getApplicationContext());
        promotionFormSpecDao = PromotionFormSpecDao.getInstance(getApplicationContext());
        sectionFieldDao = SectionFieldDao.getInstance(getApplicationContext());
    }

    /**
     * Resolves the spec id from uniqueId when the Intent is built, not when the screen opens, and
     * opens the form for editing in APP_TOOL_FORM mode.
     */
    public static Intent createAppToolFormIntent(Context context,
                                                 String uniqueId, Long mobileAppToolId, Long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", FormSpecDao.getInstance(context.getApplicationContext()).getIdByUniqueId(uniqueId));
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.APP_TOOL_FORM);
        intent.putExtra("mobileAppToolId", mobileAppToolId);
        intent.putExtra("localWorkId", localWorkId);
        return intent;
    }

    /**
     * Replaces any current dialog with a message-only dialog that neither back nor an outside
     * touch can close. Any exception during dismiss, build or show is dropped, so the caller gets
     * no sign that nothing appeared.
     */
    private void showProgressDialog(String message) {
        try {
            dismissDialog();
            activeAlertDialog = new AlertDialog.Builder(this).create();
            activeAlertDialog.setCancelable(false);
            activeAlertDialog.setCanceledOnTouchOutside(false);
            activeAlertDialog.setMessage(message);
            activeAlertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the items that depend on formItem within its own section instance. Items of type 2
     * are handled by a section renderer; every other item only has its default value recomputed.
     */
    private void openSubForms(FormItem formItem) {
        List<FormItem> dependantItems = FormItem.findDependentItems(database, formItem.getSectionInstanceId(), formItem);
        for (FormItem dependantItem : dependantItems) {
            if (dependantItem.getItemType() == 2) {
                FormField formSectionRenderer = new FormSectionRenderer(this, this, formContainer, dependantItem);
                // Adds the section view only when it is not already in the container, so repeated
                // changes to the same field don't stack copies of the section.
                if (formSectionRenderer.findView() == null) {
                    formSectionRenderer.addToContainer();
                }
                // Released on both paths once the section view is in place, so the renderer is not
                // kept beyond this loop.
                formSectionRenderer.release();
            } else {
                InputHelperFactory.createHelper(this, this, dependantItem).refreshDefault();
            }
        }
    }

    /**
     * The order matters: the database is opened, databases are copied, the FormItem table is
     * created, and only then can restoreState write rows into it.
     */
    private void initDatabase(Bundle savedInstanceState) {
        database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        copyDatabasesToGroups();
        FormItem.createFormItemsTable(database);

        restoreState(savedInstanceState);
    }

    /**
     * Opens a saved form read-only. The spec id is the one the form was saved with, not the latest
     * version, and "is_from_route_plan_activities" is always true here.
     */
    public static Intent createViewFormIntent(Context context, long localFormId,
                                              Long assignedRouteId, Long activityId, Long localCustomEntityId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormRepository.getInstance(context.getApplicationContext()).getFormSpecIdByFormId(localFormId);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormController.ViewMode.VIEW);
        intent.putExtra("action_mode", FormController.FormAction.OPEN_FORM);
        intent.putExtra("local_assigned_route_id", assignedRouteId);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("localCustomerId", localCustomEntityId);
        intent.putExtra("is_from_route_plan_activities", true);
        return intent;
    }

    /**
     * Finds list filter criteria whose reference expression equals this item's selector within the
     * current form spec. Every item built from each criterion's field spec gets its default
     * recomputed and is collected. For example, two criteria matching three items each return six
     * items, in criteria order.
     */
    private List<FormItem> getLinkedForms(FormItem formItem) {
        ListFilteringCriteriaDao formListDao = ListFilteringCriteriaDao.getInstance(getApplicationContext());
        List<FilterCriteria> formListDtoList = formListDao.getByReferenceExpressionAndFormSpecId(formItem.getSelector(), formSpecId);
        List<FormItem> subFormList = new ArrayList<>();
        for (FilterCriteria listDto : formListDtoList) {
            List<FormItem> linkedForms = FormItem.findItemsByFieldSpec(database, listDto.getFieldSpecId());
            for (FormItem linkedForm : linkedForms) {
                BaseInputHelper linkedFormField = InputHelperFactory.createHelper(this, this, linkedForm);
                subFormList.add(linkedForm);
                linkedFormField.refreshDefault();
            }
        }
        return subFormList;
    }

    /**
     * Saves a single placeholder row with item type -1 and view id 201, so the table is not empty
     * when the form has no real items yet.
     */
    private void createEmptyForm() {
        FormItem spinner = new FormItem();
        spinner.setItemType(-1);
        spinner.setViewId(201);
        spinner.saveItem(database);
    }

    /**
     * Links the form, the work and the action spec through extras; getActionSpecId reads the
     * "action_spec_id" key back on the receiving side.
     */
    public static Intent createActionFormIntent(Context context, long localFormId,
                                                long formSpecId, long actionSpecId, long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTION_FORM);
        return intent;
    }

    /**
     * Asks before submitting, showing whatever warningMessage holds at that moment. "Continue"
     * dismisses and then calls submitForm, and any JSONException it throws is ignored. "cancel"
     * only dismisses. An outside touch does not close the dialog, but setCancelable is not called,
     * so back still does.
     */
    private void showSubmitWarning() {
        getContext();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Warning !")
                .setMessage(warningMessage)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            submitForm();
                        } catch (JSONException e) {
                        }
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Acts only on fields of type 31. For each employee filter tied to this selector and form
     * spec, the defaults of the filtered fields are recomputed. Unlike getLinkedForms, it returns
     * nothing.
     */
    private void openSpecialForms(FormItem formItem) {
        if (formItem.getType().intValue() != 31) {
            return;
        }

        EmployeeFilteringCriteriaDao employeeListDao = EmployeeFilteringCriteriaDao.getInstance(getApplicationContext());
        List<EmployeeFieldFilter> employeeListDtoList = employeeListDao.getByFormAndExpression(formItem.getSelector(), formSpecId);
        for (EmployeeFieldFilter listDto : employeeListDtoList) {
            List<FormItem> linkedForms = FormItem.findItemsByFieldSpec(database, listDto.getFieldSpecId());
            for (FormItem linkedForm : linkedForms) {
                BaseInputHelper linkedFormField = InputHelperFactory.createHelper(this, this, linkedForm);
                linkedFormField.refreshDefault();
            }
        }
    }

    // Field types listed here are excluded
    private boolean isSupportedFieldType(FormItem formItem) {
        // Returns false if the type equals any of the eight listed codes and true otherwise;
        // getType() is unboxed, so an item with a null type throws NullPointerException.
        return formItem.getType().intValue() != 13 && formItem.getType().intValue() != 12 && formItem.getType().intValue() != 22
                && formItem.getType().intValue() != 27 && formItem.getType().intValue() != 6 && formItem.getType().intValue() != 5
                && formItem.getType().intValue() != 25 && formItem.getType().intValue() != 30;
    }

    /**
     * Looks up the spec the saved form was built on and then its latest version, so the form is
     * refilled against the newest spec. The customer id goes under "localCustomerId".
     */
    public static Intent createFillActivityIntentByLocalForm(Context context, long localFormId, long customId) {
        long baseFormSpecId = FormRepository.getInstance(context).getFormSpecIdByFormId(localFormId);
        long latestFormSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(baseFormSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", latestFormSpecId);
        intent.putExtra("localCustomerId", customId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * Splits a message into text and image-path chunks in order, returning the text after the last
     * tag. Each pass finds the first "<F1000...>" tag, which runs up to the first ">" with no "<"
     * before it. The text before the tag is stored with false and the file path with true, and
     * LinkedHashMap keeps that interleaving. For example, "A<F1000 x>B<F1000 y>C" stores A, a
     * path, B and a path, then returns "C". A null strMsg throws from the StringBuilder
     * constructor.
     */
    public static String extractImageTags(String strMsg, LinkedHashMap<AppUtils.TextChunk, Boolean> imageList) {
        String filePath;
        Pattern k;
        Matcher u;
        String[] d;
        StringBuilder checkMsg = new StringBuilder(strMsg);
        strMsg = checkMsg.toString();
        while (true) {
            // regex for <F1000 ....>
            k = Pattern.compile("(<F1000[^<]*>)");
            u = k.matcher(strMsg);
            //condition will false once no tag is found in the msg
            if (u.find()) {
                // The limit of 2 splits only at the first match, the same tag find() located, so
                // d[1] keeps any later tags for the next pass.
                d = strMsg.split("(<F1000[^<]*>)", 2);
                Element preValuesDoc = Jsoup.a(u.group());
                Element body = preValuesDoc.i0("body").get(0);//body of the tag from reg ex
                if (body.p().get(0).f().u("path")) {//path is the path of the file
                    // The "{Image}" placeholder becomes a space. The prefix, with "{prefix}" also
                    // turned into a space, is added on a new line after the preceding text, so it
                    // sits just before the image in the output.
                    filePath = body.p().get(0).f().s("path").replace("{Image}", " ");
                    //get the prefix file from the body
                    String prefix = body.p().get(0).f().s("prefix").replace("{prefix}", " ");
                    //get prefix till the image tage
                    d[0] = new StringBuilder(d[0]).append("\n" + prefix).toString();
                } else {
                    // With no path, an empty string is still stored as an image chunk, so each tag
                    // always adds exactly two entries.
                    filePath = "";
                }
                imageList.put(new AppUtils.TextChunk(d[0]), false);
                imageList.put(new AppUtils.TextChunk(filePath), true);
                strMsg = d[1];//this the remaing part of the whole msg after the image tag is replace
            } else {
                break;
            }
        }
        // normal text if tags removed
        return strMsg;
    }

    /**
     * Reads the "action_spec_id" extra that createActionFormIntent writes, passing 0L to
     * IntentExtras.getLongExtraOrNull.
     */
    public static Long getActionSpecId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "action_spec_id", 0L);
    }

    /**
     * A stored WorkStatus for localWorkId gives false. With no stored status, a work that has a
     * work flow gives the caller's defaultResult, and one without gives true. For example,
     * needsStatusCheck(false) for a new work with a work flow returns false.
     */
    private boolean needsStatusCheck(boolean defaultResult) {
        WorkFlowStatusDao statusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkStatus workStatus = WorkStatusStore.getInstance(getApplicationContext()).find(localWorkId);
        if (workStatus != null) {
            return false;
        }
        if (workStatus == null) {
            if (statusDao.hasWorkFlow(localWorkId)) {
                return defaultResult;
            }
            return true;
        }
        return false;
    }

    /**
     * Same as createFillActivityIntentByLocalForm, except that the id goes under
     * "localCustomEntityId" rather than "localCustomerId", so the receiver treats it as a custom
     * entity.
     */
    public static Intent createFillActivityIntentCustomEntity(Context context, long localFormId, long customId) {
        long baseFormSpecId = FormRepository.getInstance(context).getFormSpecIdByFormId(localFormId);
        long latestFormSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(baseFormSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", latestFormSpecId);
        intent.putExtra("localCustomEntityId", customId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * Re-evaluates the form only when resetting the focused field really changed its value. It
     * stops quietly when nothing has focus, the view has no view-id tag, or no row matches that
     * id.
     */
    private void onFocusedFieldAction() {
        View focusedVIew = formContainer.findFocus();
        if (focusedVIew == null) {
            return;
        }

        Integer viewId = (Integer) focusedVIew.getTag(in.dorsanex.siemens.R.id.tag_view_id);
        if (viewId == null) {
            return;
        }

        FormItem formItem = FormItem.findItemByViewId(database, viewId);
        if (formItem == null) {
            return;
        }

        FormField formField = ItemHelperFactory.createItemHelper(this, this, formContainer, formItem);
        // The snapshot must be taken before reset(), since reset changes formItem and the
        // comparison needs the earlier values.
        FormItem originalFormItem = formItem.copyLocalAndRemoteValues();
        formField.reset();
        if (FormItem.isSameValue(originalFormItem, formItem)) {
            return;
        }
        evaluateForm(formItem);
    }

    /**
     * Reads the "activity_id" extra set by createFillActivityIntent and createViewFormIntent.
     */
    public static Long getActivityId(Intent intent) {
        return IntentExtras.getLongExtraOrNull(intent, "activity_id", 0L);
    }

    /**
     * Unlike checkStockDirect, this passes stockFilterDao to recalculateFields. productLabel
     * collects the shortage messages for the caller.
     */
    private boolean checkStockAvailable(String username, List<StringFieldsHolder> deductFieldSpecList1, StringBuilder productLabel) {
        boolean checkstock = recalculateFields(stockFilterDao, username, deductFieldSpecList1, productLabel);
        return checkstock;
    }

    /**
     * Uses the spec the saved form was built on, unlike the ByLocalForm variant, which moves to
     * the latest version.
     */
    public static Intent createFillActivityIntent(Context context, long localFormId,
                                                  Long assignedRouteId, Long activityId, Long localCustomerId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long formSpecId = FormRepository.getInstance(context.getApplicationContext()).getFormSpecIdByFormId(localFormId);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM);
        intent.putExtra("local_assigned_route_id", assignedRouteId);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("localCustomerId", localCustomerId);
        return intent;
    }

    /**
     * Marks the form final (not temporary, not draft) and saves it. If updateWork is set, it also
     * marks the owning work as not draft, saves it, updates the work's forms, resets the
     * status-history sync flag and notifies listeners. settingsStore must already be set by
     * initServices.
     */
    private void commitForm(Form form, boolean isNewForm, boolean isEditMode, boolean updateWork, boolean isOfflineSave,
                            DatabaseWrapper db) {
        // The modification time is taken from the client-side time, so the saved record reflects
        // when the user edited it rather than when this commit ran.
        form.setModifiedTime(form.getClientModifiedTime());
        Boolean flagOff = Boolean.FALSE;
        form.setTemporary(flagOff);
        // The filler id and name are filled from settings only when missing, so editing someone
        // else's form keeps the original filler; the modifier fields just below are always
        // overwritten with the current employee.
        if (form.getFilledById() == null) {
            form.setFilledById(settingsStore.getLong(db, "employeeId"));
        }
        if (TextUtils.isEmpty(form.getFilledByName())) {
            form.setFilledByName(settingsStore.getString(db, "employeeName"));
        }
        form.setModifiedById(settingsStore.getLong(db, "employeeId"));
        form.setModifiedByName(settingsStore.getString(db, "employeeName"));
        form.setDraft(flagOff);
        formRepository.saveForm(db, form, false, null);
        if (updateWork) {
            work.setDraft(flagOff);
            // The work is saved before updating its forms and status history, which then act on
            // the non-draft state; onWorkUpdated runs last, once all three writes are done.
            WorksDao.getInstance(getApplicationContext()).saveWork(db, work, null, false);
            formRepository.updateFormsForWork(work.getLocalId(), false);
            WorkStatusHistoryDao.getInstance(getApplicationContext()).updateSyncStatus(workId, false);
            onWorkUpdated();
        }
    }

    /**
     * Builds a throwaway item, never saved to the database, with type 14 and the field's value and
     * spec id, so FieldValueUtils.getSelectedIds can parse the raw value the way it does a field
     * item.
     */
    private List<Long> getSelectedListIds(FieldData fieldData) {
        FormItem formItem = new FormItem();
        formItem.setValue(fieldData.getValue());
        formItem.setType(14);
        formItem.setFieldSpecId(getFieldSpecId(fieldData));
        return FieldValueUtils.getSelectedIds(this, formItem);
    }

    /**
     * Goes to updateFieldValues without the stock filter DAO, in contrast to checkStockAvailable.
     */
    private boolean checkStockDirect(String username, List<StringFieldsHolder> deductFieldSpecList1, StringBuilder productLabel) {
        boolean checkstock = updateFieldValues(username, deductFieldSpecList1, productLabel);
        return checkstock;
    }

    /**
     * Puts the EntityRecord and Location objects straight into the extras, so the receiver reads
     * them back from the Intent. The spec id comes from getLatestVersionId(localFormId), while
     * localFormId itself is not stored as an extra.
     */
    public static Intent createCheckInIntent(Context context, Long localWorkId,
                                             EntityRecord checkInCustomerDto, String reason, boolean forceCheckIn,
                                             Location location, String action, FormController.FormAction formAction, Long localFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        Long formSpecId = FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(localFormId);
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("entity", checkInCustomerDto);
        intent.putExtra("checkInReason", reason);
        intent.putExtra("isForceCheckIn", forceCheckIn);
        intent.putExtra("location", location);
        intent.putExtra("action", action);
        intent.putExtra("action_mode", formAction);
        intent.putExtra("formSpecId", formSpecId);
        return intent;
    }

    /**
     * Returns null when appendQueryParameters reports failure, so callers must handle a null URI
     * string as well as a built one.
     */
    private String buildFormUri(FormSpecDataSource formSpecDataSource, Integer formItemId) {
        Uri.Builder builder = Uri.parse(formSpecDataSource.getUrl()).buildUpon();
        if (!appendQueryParameters(formSpecDataSource, formItemId, builder)) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Resolves the latest spec version through localFormId and carries only that spec id, the
     * action mode and the location record.
     */
    public static Intent createLocationIntent(Context context, long localFormId,
                                              FormController.FormAction formAction, LocationRecord locationDto) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId",
                FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(Long.valueOf(localFormId)).longValue());
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", formAction);
        intent.putExtra("locationDto", locationDto);
        return intent;
    }

    /**
     * Returns true as soon as one unit of measure yields a result whose "isValid" is 1. Higher
     * units from toUomlist are tried first, and each call gets the previous call's nonzero
     * "remainingQuan", or otherwise the running remainingQuan. For example, deducting 10 where the
     * first unit returns isValid 0 and remainingQuan 4 makes the next call use 4. On failure it
     * appends a shortage line to productLabel and returns false.
     */
    private boolean deductStock(Long productFieldGroupNo, HashMap<Integer, Long> map, Long productFieldSpecId,
                                HashMap<Integer, Long> productFieldIndex, HashMap<Integer, Long> uomFieldIndexMap,
                                boolean upStreamDeduction, String selectedProduct, String uName,
                                HashMap<Long, Double> productUomQuan, StringBuilder productLabel, Double stockAvailable,
                                Double deductQuan, Double productUomFactor, String productUom, List<String> toUomlist) {
        HashMap productUomResult = new HashMap<>();
        Double remainingQuan = deductQuan;
        for (String toUomList : toUomlist) {
            EffortApplication.logDebug("FromUOM for the Product", selectedProduct + "," + toUomList);
            productUomResult = evaluateValidity(uomFieldIndexMap, productFieldGroupNo, map, productFieldSpecId, productFieldIndex,
                    toUomList, upStreamDeduction,
                    selectedProduct, uName, stockAvailable,
                    productUomResult.get("remainingQuan") != null && (double) productUomResult.get("remainingQuan") != 0
                            ? (Double) productUomResult.get("remainingQuan") : remainingQuan,
                    productUomQuan, productLabel);
            if (productUomResult != null && productUomResult.size() > 0) {
                EffortApplication.logDebug("Deduct from higher Quan", selectedProduct + "," + productUomResult);
                if (((double) productUomResult.get("isValid")) == 1) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
                remainingQuan = (Double) productUomResult.get("remainingQuan");
            }
        }

        //check lower uom only if higher uom conversion fails
        if (productUomResult.size() == 0 || productUomResult.size() > 0 && ((double) productUomResult.get("isValid")) == 0) {
            List<String> productUoms = new ArrayList<String>();
            HashMap<String, Double> productUomResult1 = new HashMap<>();
            productUoms = stockQuantityDao.findStockQuantityValues(productFieldSpecId, productFieldIndex, productUom, uName, false);
            for (String ToUom : productUoms) {
                EffortApplication.logDebug("ToUom for the Product", selectedProduct + "," + ToUom);
                productUomResult1 = evaluateLowerUomValidity(productFieldGroupNo, map, productFieldSpecId, productFieldIndex, uomFieldIndexMap,
                        ToUom, upStreamDeduction,
                        selectedProduct, uName, stockAvailable,
                        productUomResult1 != null && productUomResult1.size() > 0 && productUomResult1.get("remainingQuan") != null
                                && productUomResult1.get("remainingQuan").doubleValue() != 0
                                ? productUomResult1.get("remainingQuan") : remainingQuan,
                        productUomQuan, productLabel);
                // "isValid" is stored as a double, so success is the value 1.0. Each lower-unit
                // call carries the previous call's nonzero remaining quantity, the same way the
                // higher-unit loop does.
                if (productUomResult1 != null && productUomResult1.size() > 0 && productUomResult1.get("isValid").doubleValue() == 1) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
            }
        }
        // selectedProduct must be a numeric id string, since Long.parseLong throws
        // NumberFormatException otherwise.
        String product = entityDao.getDisplayName(Long.parseLong(selectedProduct));
        // Double concatenation prints a decimal, so a stockAvailable of 5 gives "<name> has 5.0
        // stock"; zero or a negative value gives the "not available" wording instead.
        if (stockAvailable > 0) {
            productLabel.append(product + " has " + stockAvailable + " stock");
        } else {
            productLabel.append(product + " stock not available");
        }
        productLabel.append("\n");

        return false;
    }

    /**
     * The position is incremented only when it is below tabCount - 1. With four tabs, positions 0
     * to 2 move to the next index and position 3 stays put. updateTabButtons runs in both cases,
     * so the buttons are refreshed even on the last tab.
     */
    private void selectNextTab(View view) {
        TabLayout tabs = (TabLayout) findViewById(in.dorsanex.siemens.R.id.tabs);
        int tabCount = tabs.getTabCount();
        int selectedTabPosition = tabs.getSelectedTabPosition();
        if (selectedTabPosition < tabCount - 1) {
            selectedTabPosition++;
            tabs.v(selectedTabPosition).j();
        }
        updateTabButtons();
    }
}
