/*
 * Builds the local item rows for one form from its stored specs, decides which actions (edit,
 * modify, draft, submit) the current user may take, and allocates stock quantities for product
 * lines. loadFormData writes rows in a fixed order: field group rows (type 0), offline update
 * action rows (type 3), page items, then each section row (type 2) followed at once by that
 * section's instance groups from createFormItems. Most steps share formId, formUuid, localFormId,
 * draftFormId, actionMode, preferences and the database handle, so these must be set before any
 * builder runs. The stock methods take a running per-entry tally map from the caller and add to
 * it, so repeated calls for several lines see what earlier lines already consumed.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FormAutoFillSectionDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFollowUpSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.OfflineCustomEntityUpdateConfigurationDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.ButtonStyle;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.model.FormSpec2;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobDto;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUpDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.OnTabSelectedListener,
        WorkSyncListener {

    /**
     * Static, so it is shared by every instance; createFormItems resets it to false whenever a
     * group-selection section with device selection type 2 is built in edit mode.
     */
    public static boolean bluetoothConnected;
    private Job formDataStore;
    private Long draftFormId;
    private boolean isFormLocked;
    private boolean allowEdit;
    private boolean isCancelling;
    private FormAction actionMode;
    private LinearLayout footerLayout;
    private SettingsStore preferences;
    private FormSpecDao formSpecDao;
    private FormRepository formDao;
    private SectionFieldStore assignmentStore;
    private WorkStatusHistoryDao formStateRepo;
    private Double totalAmount;
    private WorkStatusHistoryDao templateCache;
    private WorkFormAutoFillSpecStore formTracker;
    private SectionSpecDao formDataStore3;
    private FormAutoFillSectionDao formPrinter;
    private EntityFieldDao amountDao;
    private EntityDao actionHandler;
    private PromotionDiscountStore actionHelper;
    private PromotionFormSpecDao fieldMappings;
    private long formId; // Form spec id
    private String formUuid;
    private SQLiteDatabase database;
    private Long localFormId; // Locally loaded form id
    private boolean isSaving = false;
    private boolean editStarted = false;
    List<Double> amounts = new ArrayList<>();
    private boolean hasEditedExistingForm = false;
    private boolean isSyncing = false;
    /**
     * Overwritten on every allocateStockForItem call, so it only reflects the most recent item.
     */
    private HashMap<Integer, Long> childFormIds;
    /**
     * Like childFormIds, replaced on each allocateStockForItem call; holds the field specs of the
     * price master form.
     */
    private HashMap<Integer, Long> priceMap;
    /**
     * Field specs of the unit conversion master form, refreshed on each allocateStockForItem call.
     */
    private HashMap<Integer, Long> fieldSpecIds;
    HashMap<Long, Long> entityIdMap;
    BroadcastReceiver downloadCompleteReceiver;

    /**
     * Forwards "download_progress" broadcasts that carry a "percentage" extra to
     * onDownloadProgress; broadcasts with any other action, or without a percentage, are ignored.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    // Bundle.getLong returns 0 when "fieldSpecId" is absent, so a broadcast
                    // without it reports progress against id 0.
                    onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    /**
     * Rescales the quantity held in the second text of unitPricesValues by a unit conversion
     * factor. The first text must be a numeric unit price entity id and the second a numeric
     * quantity. The forward factor is tried first and divides the quantity; if none exists, the
     * reverse factor is tried and multiplies it. Returns false only when neither factor exists,
     * after appending the product's name to missingValues. Example: quantity "10" with forward
     * factor "5" becomes "2.0"; with only a reverse factor "5" it becomes "50.0".
     */
    private boolean convertStockQuantity(boolean isLocalValue, StringFieldsHolder unitPricesValues, String deliveryYesOrNo, StringBuilder missingValues) {

        // find the product of the unit price entry
        String unitField = isLocalValue ? EffortProvider.UnitPriceEntityEntry.COLUMN_COMMISSION : EffortProvider.UnitPriceEntityEntry.COLUMN_CP;
        // The product id is read from the commission column for local values and from the CP
        // column otherwise; it is then the key for both factor lookups.
        String productsValue = amountDao.getEntityField(Long.parseLong(unitPricesValues.getFirstText()), unitField).getValue();
        String currentStock;
        if (isLocalValue) {
            currentStock = amountDao.getRemoteValueByThreeFields(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, true);
        } else {

            // The last argument true asks for the forward conversion; the fallback below repeats
            // the lookup with false.
            currentStock = amountDao.getRemoteValueForPair(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, true);
        }
        if (currentStock == null) {
            String reverseStock;

            if (isLocalValue) {
                reverseStock = amountDao.getRemoteValueByThreeFields(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, false);
            } else {
                reverseStock = amountDao.getRemoteValueForPair(productsValue, unitPricesValues.getThirdText(), deliveryYesOrNo, false);
            }
            if (reverseStock != null) {
                // String concatenation stores the double's default text form, so even whole
                // results gain a ".0" suffix.
                unitPricesValues.setSecondText("" + Double.parseDouble(unitPricesValues.getSecondText()) * Double.parseDouble(reverseStock));
                return true;
            } else {
                // The product id is parsed as a long, so a non-numeric value here throws instead
                // of being reported as missing.
                String productName = actionHandler.getEntityName(Long.parseLong(productsValue));
                missingValues.append(productName);
                return false;
            }


        } else {
            unitPricesValues.setSecondText("" + Double.parseDouble(unitPricesValues.getSecondText()) / Double.parseDouble(currentStock));
        }
        return true;
    }

    /**
     * True only when every step succeeds: the form has a follow-up, the follow-up record loads,
     * and the item for its date field exists and already carries a remote value.
     */
    private boolean isFormAvailableOffline() {
        FormFollowUpSpecDao formFollowUpSpecDao = FormFollowUpSpecDao.getInstance(getApplicationContext());
        if (!formFollowUpSpecDao.hasFollowUp(formUuid)) {
            return false;
        }

        JobDto job = formFollowUpSpecDao.getByFormSpecId(formUuid);
        if (job == null) {
            return false;
        }

        FormItem followUpStartItem = FormItem.findItemByFieldUniqueIdOrInstance(database, job.getDateFieldSpecUniqueId(), null);
        if (followUpStartItem != null) {
            return followUpStartItem.hasRemoteValue();
        }
        return false;
    }

    /**
     * In edit mode nothing counts as a template until editing has started, whatever the spec
     * stores.
     */
    private boolean hasFormTemplate() {
        if (isInEditMode() && !editStarted) {
            return false;
        }
        return !TextUtils.isEmpty(formSpecDao.getTemplateById(formId));
    }

    /**
     * The order is the order rows are written: drafts before action rows, action rows before page
     * items, and createFormControls last, since it also adds section instance groups.
     */
    private void loadFormData() {
        createEmptyForm();
        createFormDrafts();
        createActionForms();
        createPageItems();
        createFormControls();
    }

    /**
     * Reserves the quantity given in uniqueId, which must be numeric, against stock entries for
     * the entity and records each reservation in accumulativeInstanceMap. It returns true at once
     * when entityId is null or when the entity has no type 5 field specs. Example: an entry with
     * stock 8 already tallied at 3 has 5 left; a request of 4 fits and the tally becomes 7. A
     * request of 6 does not fit: the tally is set to the full 8 and the remainder 1 goes to
     * deductStock.
     */
    private boolean allocateStockForItem(Long entityId, boolean isLocalValue, String productYesOrNo, String uniqueId, String deliveryYesOrNo, HashMap<Long, Double> accumulativeInstanceMap, StringBuilder missingValues) {
        EffortApplication.log("formSpecId", formId + "");
        if (entityId == null) return true;
        childFormIds = actionHelper.getEntityFieldSpecs(entityId, 5);
        if (childFormIds.size() > 0) {
            //stock from same price list
            HashMap<Long, Double> currentStockQuantity = amountDao.getStockQuantityForSpec(entityId, childFormIds, productYesOrNo, deliveryYesOrNo, formUuid);

            Double newStock = 0.0;
            Double stock = 0.0;
            Double entityValue = Double.parseDouble(uniqueId);
            String productForm = actionHelper.getProductPriceMaster(formUuid);
            Long productMasterPriceFormId = actionHelper.getTypeExtra(formId, productForm);
            // A missing price master form id becomes 0 so the spec lookup below still receives a
            // value.
            if (productMasterPriceFormId == null) {
                productMasterPriceFormId = 0L;
            }
            priceMap = actionHelper.getEntityFieldSpecs(productMasterPriceFormId, 3);
            String productValue = amountDao.getLocalValueOfField(priceMap, isLocalValue, productYesOrNo);
            String stockForm = actionHelper.getUnitConversionMaster(formUuid);
            Long productMasterStockFormId = 0L;
            // With no unit conversion master the id stays 0; a non-empty value must be numeric, or
            // parseLong throws.
            if (!TextUtils.isEmpty(stockForm)) {
                productMasterStockFormId = Long.parseLong(stockForm);
            }
            fieldSpecIds = actionHelper.getEntityFieldSpecs(productMasterStockFormId, 7);

            // These are the candidate conversions for the product found in the price master,
            // passed to deductStock when same-unit stock runs short.
            List<String> stockFields = amountDao.findStockQuantityValues(productMasterStockFormId, fieldSpecIds, productValue, deliveryYesOrNo, true);
            EffortApplication.log("ProductFromPP", productValue);
            if (currentStockQuantity != null && currentStockQuantity.size() > 0) {
                EffortApplication.log("StockQuan from same unit ", currentStockQuantity.toString());
                // HashMap keys come in no fixed order, and the loop stops after the first entry in
                // every branch, so only one entry is ever checked here.
                for (Long stockEntityId : currentStockQuantity.keySet()) {
                    if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                        // Available stock is the entry's total minus what earlier calls already
                        // reserved on it.
                        stock = currentStockQuantity.get(stockEntityId) - accumulativeInstanceMap.get(stockEntityId);
                    } else {
                        stock = currentStockQuantity.get(stockEntityId);

                    }
                    if (stock >= entityValue) {
                        if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                            accumulativeInstanceMap.put(stockEntityId, accumulativeInstanceMap.get(stockEntityId) + entityValue);
                        } else {
                            accumulativeInstanceMap.put(stockEntityId, entityValue);
                        }

                        EffortApplication.log("Sufficient Stock available ", stockEntityId + "," + accumulativeInstanceMap);
                        //StockQuantity with same unit
                        break;
                    } else {
                        // The shortfall is only carried over to other units when both the
                        // conversion and price master specs exist; otherwise the loop ends and the
                        // method returns true.
                        if (fieldSpecIds.size() > 0 && priceMap.size() > 0) {
                            Double getExistingQuantity = currentStockQuantity.get(stockEntityId);
                            // The entry is marked fully used before the remainder is computed, so
                            // later calls see no stock left on it.
                            accumulativeInstanceMap.put(stockEntityId, currentStockQuantity.get(stockEntityId));
                            newStock = entityValue - stock;
                            //now stockQuantity from diff unit
                            EffortApplication.log("Deducting stock from same unit first ,Quantity", String.valueOf(stock));
                            boolean allocated = deductStock(entityId, childFormIds, productMasterStockFormId, fieldSpecIds, priceMap, isLocalValue, productYesOrNo, deliveryYesOrNo, accumulativeInstanceMap, missingValues, getExistingQuantity, newStock, entityValue, productValue, stockFields);
                            return allocated;
                        }
                        break;

                    }

                }
            } else {
                // With no same-unit stock at all, the existing quantity passed on is 0 and the
                // whole request is both the remainder and the total.
                return deductStock(entityId, childFormIds, productMasterStockFormId, fieldSpecIds, priceMap, isLocalValue, productYesOrNo, deliveryYesOrNo, accumulativeInstanceMap, missingValues, newStock, entityValue, entityValue, productValue, stockFields);
            }
        }
        return true;
    }

    /**
     * Same test as isFormAvailableOffline, but reads the enabled work spec follow-up instead of
     * the offline one.
     */
    private boolean isFormAvailableOnline() {
        WorkSpecFormSpecFollowUpDao formFollowUpDao = WorkSpecFormSpecFollowUpDao.getInstance(getApplicationContext());
        if (!formFollowUpDao.hasFollowUp(formUuid)) {
            return false;
        }

        WorkSpecFormSpecFollowUpDto workSpecFormSpecFollowUpDto = formFollowUpDao.getEnabledFollowUp(formUuid);
        if (workSpecFormSpecFollowUpDto == null) {
            return false;
        }
        FormItem followUpStartItem = FormItem.findItemByFieldUniqueIdOrInstance(database, workSpecFormSpecFollowUpDto.getDateFieldSpecUniqueId(), null);
        if (followUpStartItem != null) {
            return followUpStartItem.hasRemoteValue();
        }
        return false;
    }

    /**
     * Without a sign-in requirement this is always false; with one, the result comes from
     * shouldProceed(false).
     */
    private boolean canSubmitForm() {
        if (isSignInRequired()) {
            return shouldProceed(false);
        }
        return false;
    }

    /**
     * Writes one type 3 row for each offline entity update configuration of the form spec. The
     * configuration values are stored in general-purpose slots: section spec id as display value,
     * field spec id as group spec id, stock update type as page id, and target field unique id as
     * display order.
     */
    private void createActionForms() {
        for (OfflineCustomEntityUpdateConfiguration offlineCustomEntityUpdateConfiguration : OfflineCustomEntityUpdateConfigurationDao.getInstance(getApplicationContext()).getByFormSpecId(formId)) {
            FormItem actionFormItem = new FormItem();
            actionFormItem.setItemType(3);
            actionFormItem.setDisplayValue(offlineCustomEntityUpdateConfiguration.getSectionSpecId());
            actionFormItem.setGroupSpecId(offlineCustomEntityUpdateConfiguration.getFieldSpecId());
            actionFormItem.setPageId(offlineCustomEntityUpdateConfiguration.getStockUpdateType());
            actionFormItem.setDisplayOrder(offlineCustomEntityUpdateConfiguration.getTargetFieldUniqueId());
            actionFormItem.setExpanded(true);
            actionFormItem.setDirty(false);

            // Each row is saved as soon as it is built, marked not dirty and expanded.
            actionFormItem.saveItem(database);

        }
    }

    /**
     * Fills the fixed tokens <-100> and <-101> with the filled-by and modified-by names, or
     * removes them when a name is empty. <-102> and <-103> take the creation and modification
     * times, preferring the server time over the local one. When both times are null the token
     * stays in the text. Example: "By <-100>" with filled-by name "Ravi" gives "By Ravi"; with no
     * name it gives "By ".
     */
    private String replacePlaceholders(String template, Form form) {
        if (!TextUtils.isEmpty(form.getFilledByName())) {
            template = template.replace("<-100>", form.getFilledByName());
        } else {
            template = template.replace("<-100>", "");
        }
        if (!TextUtils.isEmpty(form.getModifiedByName())) {
            template = template.replace("<-101>", form.getModifiedByName());
        } else {
            template = template.replace("<-101>", "");
        }
        if (form.getCreationTime() != null) {
            template = template.replace("<-102>", AppUtils.getDateTimeFormat(this).format(form.getCreationTime()));
        } else if (form.getLocalCreationTime() != null) {
            template = template.replace("<-102>", AppUtils.getDateTimeFormat(this).format(form.getLocalCreationTime()));
        }
        if (form.getModificationTime() != null) {
            template = template.replace("<-103>", AppUtils.getDateTimeFormat(this).format(form.getModificationTime()));
        } else if (form.getLocalModificationTime() != null) {
            template = template.replace("<-103>", AppUtils.getDateTimeFormat(this).format(form.getLocalModificationTime()));
        }
        return template;
    }

    /**
     * Price-list variant of allocateStockForItem: productYesOrNo holds the requested quantity and
     * must be numeric, while stock entries come from the spec keyed by uniqueId. Reservations are
     * added to accumulativeInstanceMap in the same way. Unlike the item variant, a shortfall
     * always goes on to deductFromUoms, with no check that conversion specs exist.
     */
    private boolean allocateStockForPrice(boolean isLocalValue, String uniqueId, String productYesOrNo, String deliveryYesOrNo, HashMap<Long, Double> accumulativeInstanceMap, StringBuilder missingValues) {
        EffortApplication.log("formSpecId", formId + "");

        HashMap<Long, Double> currentStockQuantity = amountDao.getStockQuantityMapForSpec(uniqueId, deliveryYesOrNo, formUuid);
        Double newStock = 0.0;
        Double stock = 0.0;
        Double entityValue = Double.parseDouble(productYesOrNo);
        String productValue = amountDao.getFieldValueForEntity(isLocalValue, uniqueId);
        // The remote list is always fetched, but it is only used when isLocalValue is false; local
        // values take the local list.
        List<String> availableStockRemoteList = amountDao.findStockRemoteValues(productValue, deliveryYesOrNo, true);
        List<String> availableStockLocalList;
        if (isLocalValue) {
            availableStockLocalList = amountDao.getStockLocalValues(productValue, deliveryYesOrNo, true);
        } else {
            availableStockLocalList = availableStockRemoteList;
        }
        List<String> getAvailableStockList = availableStockLocalList;

        EffortApplication.log("ProductFromPP", productValue);
        if (currentStockQuantity != null && currentStockQuantity.size() > 0) {
            EffortApplication.log("StockQuan from same unit ", currentStockQuantity.toString());
            for (Long stockEntityId : currentStockQuantity.keySet()) {
                if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                    // Remaining stock for the entry is its total minus what is already reserved in
                    // the tally.
                    stock = currentStockQuantity.get(stockEntityId) - accumulativeInstanceMap.get(stockEntityId);
                } else {
                    stock = currentStockQuantity.get(stockEntityId);

                }
                if (stock >= entityValue) {
                    if (accumulativeInstanceMap.containsKey(stockEntityId)) {
                        accumulativeInstanceMap.put(stockEntityId, accumulativeInstanceMap.get(stockEntityId) + entityValue);
                    } else {
                        accumulativeInstanceMap.put(stockEntityId, entityValue);
                    }

                    EffortApplication.log("Sufficient Stock available ", stockEntityId + "," + accumulativeInstanceMap);
                    //StockQuantity with same unit
                    break;
                } else {
                    Double getExistingQuantity = currentStockQuantity.get(stockEntityId);
                    // The entry is recorded as fully consumed before the remaining quantity is
                    // handed to deductFromUoms.
                    accumulativeInstanceMap.put(stockEntityId, currentStockQuantity.get(stockEntityId));
                    newStock = entityValue - stock;
                    //now stockQuantity from diff unit
                    EffortApplication.log("Deducting stock from same unit first ,Quantity", String.valueOf(stock));
                    boolean allocated = deductFromUoms(isLocalValue, uniqueId, deliveryYesOrNo, accumulativeInstanceMap, missingValues, getExistingQuantity, newStock, entityValue, productValue, getAvailableStockList);
                    return allocated;
                }

            }
        } else {
            // No stock in the same unit, so the whole quantity is the remainder and the existing
            // quantity passed on is 0.
            return deductFromUoms(isLocalValue, uniqueId, deliveryYesOrNo, accumulativeInstanceMap, missingValues, newStock, entityValue, entityValue, productValue, getAvailableStockList);
        }
        return true;
    }

    /**
     * Editing is refused while a save is running and for the listed fill modes. Otherwise it is
     * allowed only when canSubmitForm2 is false and the form has neither an online nor an offline
     * follow-up whose date field already holds a remote value.
     */
    private boolean canEditForm() {

        if (isSaving) {
            return false;
        }

        if (actionMode == FormAction.FILL_SIGN_IN_FORM
                || actionMode == FormAction.FILL_SIGN_OUT_FORM
                || actionMode == FormAction.FILL_WORK_REJECTION_FORM
                || actionMode == FormAction.FILL_WORK_ACTION_REJECTION_FORM
                || actionMode == FormAction.FILL_WORK_ATTACHMENT_FORM
                || actionMode == FormAction.FILL_ACTION_FORM
                || actionMode == FormAction.FILL_ACTIVITY_FORM
                || actionMode == FormAction.FILL_CUSTOMER_FORM
                || actionMode == FormAction.FILL_CHECK_IN_FORM) {
            return false;
        }
        return !canSubmitForm2() && !isFormAvailableOnline() && !isFormAvailableOffline();
    }

    /**
     * Inverse of the sign-in check: submission is only blocked when sign-in is required and
     * shouldProceed(true) refuses.
     */
    private boolean isSubmitBlocked() {
        if (isSignInRequired()) {
            return !shouldProceed(true);
        }
        return false;
    }

    /**
     * Inserts the section record, then creates group items only for those queried pairs whose
     * first element appears in the section's group id list; pairs with other ids are skipped. The
     * external flag is passed unchanged to each created group item.
     */
    private void createFormFieldsForFieldSpec(SectionSpec sectionSpec, boolean external) {
        long fieldId = this.insertRecord(sectionSpec);
        long recordId = this.getRecordId(sectionSpec);
        List<String> groupSpecIds = collectGroupIds(sectionSpec);
        List<String[]> items = queryGroupNames(sectionSpec);

        for (String[] item : items) {
            if (groupSpecIds.contains(item[0])) {
                FormItem.createGroupFormItem(this, sectionSpec, item[1], item[0], fieldId, recordId, external);
            }
        }
    }

    /**
     * Does nothing when the form has no current workflow stage. Otherwise it opens the workflow
     * details screen with the local form id, the title of the form's spec, and the stage shown as
     * name and code, for example "Review(R1)".
     */
    private void openWorkFlowDetails() {
        ButtonStyle currentFormStatus = this.getCurrentFormStatus();
        if (currentFormStatus == null) {
            return;
        }
        Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
        intent.putExtra("localFormId", this.localFormId);
        intent.putExtra("workflowName", this.formSpecDao.getTitleById(this.formDao.getFormSpecIdByFormId(this.localFormId)));
        intent.putExtra("formIdentifier", "");
        intent.putExtra("stageName", currentFormStatus.getStageName() + "(" + currentFormStatus.getStageCode() + ")");
        this.startActivity(intent);
    }

    /**
     * Rules are checked in order and the first match decides. Edit mode and cancelling refuse, and
     * so does a form that does not load. A draft is allowed whenever adding forms is allowed,
     * before the modify preference is read. After that, the modify preference, a lock on the form
     * and the workflow spec's edit flag can each refuse. Without a workflow stage, the user must
     * be the assignee or filler, and open-workflow mode refuses. With a stage, stage type 3
     * refuses and only the listed cases fall back to allowEdit.
     */
    private boolean canModifyForm() {
        if (isInEditMode()) {
            return false;
        }

        if (isCancelling) {
            return false;
        }

        // Both permission preferences default to true when unset.
        boolean canCreate = preferences.getBoolean("addForm", true);
        Form form = formDao.getForm(localFormId);
        if (form == null) {
            return false;
        }

        // The stage is read before the draft check, though only the later rules use it.
        ButtonStyle action = getCurrentFormStatus();

        if (canCreate && form.isDraft()) {
            return true;
        }

        boolean canModify = preferences.getBoolean("modifyForm", true);
        if (!canModify) {
            return false;
        }

        Long employeeId = preferences.getEmployeeId();

        if (localFormId != null) {
            if (formStateRepo.isLocked(localFormId)) {
                return false;
            }
        }

        FormSpec2 currentFormStatus = loadCurrentFormStatus();

        if (currentFormStatus != null && !currentFormStatus.isEditAllowed()) {
            return false;
        }

        if (action == null) {
            if (actionMode == FormAction.OPEN_WORKFLOW_FORM) {
                return false;
            }
            if (!(form.isAssignedTo(employeeId) || form.isFilledBy(employeeId))) {
                return false;
            }
            return allowEdit;
        }


        // Stage type 3 refuses before any assignee check, so even an assignee cannot modify at
        // that stage.
        if (AppUtils.isEqual(action.getStageType(), 3L)) {
            return false;
        }

        Long rank = EmployeeDao.getInstance(getApplicationContext()).getRank(employeeId);
        boolean isAssignedTo = AppUtils.isStageAssignee(action.getAssigneeType(), rank, action.getAssigneeId(), action.getAssigneeRank(), action.getAssigneeGroup(), action.getStageType(), employeeId, getApplicationContext(), action.getAssigneeDetails());

        if (isAssignedTo) {
            return allowEdit;
        }

        // A stage of type 0 with no next stage returns allowEdit even for users who are not
        // assignees.
        if (AppUtils.isEqual(action.getStageType(), 0L) && action.getNextStage() == null) {
            return allowEdit;
        }

        // Non-assignees may still edit at stage type 0 or 2 when the spec allows edits and the
        // approval status is 1.
        if ((AppUtils.isEqual(action.getStageType(), 0L) || AppUtils.isEqual(action.getStageType(), 2L)) && currentFormStatus != null && currentFormStatus.isEditAllowed() && action.getApprovalStatus() == 1) {
            return allowEdit;
        }

        return false;
    }

    /**
     * Looks up the workflow spec for formId through the shared database instance.
     */
    private FormSpec2 loadCurrentFormStatus() {
        return findFormStatus(DatabaseManager.getInstance(getApplicationContext()).getDatabase());
    }

    /**
     * Adds the instance groups of one section after its header row. Auto-create sections with an
     * enabled auto-fill size themselves from a matching source section in the latest related form.
     * Auto-create sections without auto-fill build group or linked items from the section's
     * selection settings. All other sections use the assigned page ids or the minimum entry count,
     * clamped when auto-fill supplies a count.
     */
    private void createFormItems(SectionSpec sectionSpec) {
        if (sectionSpec.isAutoCreateSectionInstance()) {
            WorkFormAutoFillSpecDto workFormAutoFillSpecDto = formTracker.findEnabledAutoFill(getSelectedDrawable(), getParentId());
            if (workFormAutoFillSpecDto != null) {
                List<Integer> newPageIds = null;
                int size;
                if (isInEditMode()) {
                    // A new form in edit mode, with neither a local nor a draft id, starts with
                    // the section's minimum entries; any other form in edit mode uses as many
                    // entries as it has assigned ids.
                    size = localFormId == null && draftFormId == null ? sectionSpec.getMinEntries() : getAssignedRouteIds(sectionSpec).size();
                } else {
                    newPageIds = getAssignedRouteIds(sectionSpec);
                    size = newPageIds.size();
                }
                WorkFormAutoFillSpec workFormAutoFillSpec = formPrinter.getSectionConfiguration(workFormAutoFillSpecDto.getWorkFormAutoFillId(), sectionSpec.getSectionSpecUniqueId());
                Long formLocalId = null;
                if (workFormAutoFillSpec != null) {
                    String sourceSectionUniqueId = workFormAutoFillSpec.getSourceSectionSpecUniqueId();
                    if (sourceSectionUniqueId != null) {
                        formLocalId = templateCache.getLatestFormId(getCurrentId());
                        if (formLocalId != null) {
                            Long sourceFormSpecId = assignmentStore.getFormSpecId(formLocalId);
                            if (sourceFormSpecId != null) {
                                Long sourceSectionSpecId = formDataStore3.getSectionSpecId(sourceSectionUniqueId, sourceFormSpecId);
                                if (sourceSectionSpecId != null) {
                                    int availableCount = assignmentStore.countInstances(formLocalId, sourceSectionSpecId);
                                    // Here any positive source count replaces size directly, with
                                    // no clamp to the section's min and max entries, unlike the
                                    // non-auto-create path below.
                                    if (availableCount > 0) size = availableCount;
                                }
                            }
                        }
                    }
                }
                // Indexes start at 1; in the non-edit branch index - 1 selects the matching
                // assigned page id, so size must not exceed that list unless the auto-fill branch
                // is taken.
                for (int index = 1; index <= size; index++) {
                    if (workFormAutoFillSpecDto != null && formLocalId != null) {
                        FormItem.addSectionGroup(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, index);
                    } else if (!isInEditMode()) {
                        FormItem.addSectionGroupForEdit(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, newPageIds.get(index - 1));
                    } else {
                        FormItem.addSectionGroupAppended(this, sectionSpec.getSectionSpecId(), null, null, null, null, null);

                    }
                }
            } else {
                long groupId = getRecordId(sectionSpec);
                long fieldId = insertRecord(sectionSpec);
                if (sectionSpec.isGroupSelection()) {
                    if (isInEditMode()) {
                        if (!sectionSpec.isManualSelection() && sectionSpec.getSelectionTypeInDevice() == 1) {
                            List<String> groupValues = FormItem.getGroupValues(this, sectionSpec);
                            List<String> groupKeys = FormItem.getGroupKeys(this, sectionSpec);
                            // Group keys and values are read as parallel lists and paired by
                            // position, so both must have the same length.
                            for (int i = 0; i < groupValues.size(); i++) {
                                FormItem.createGroupFormItem(this, sectionSpec, groupKeys.get(i), groupValues.get(i), fieldId, groupId, false);
                            }
                        } else if (sectionSpec.isManualSelection() && localFormId != null && sectionSpec.getSelectionTypeInDevice() == 1) {
                            createFormFieldsForFieldSpec(sectionSpec, false);
                        } else if (sectionSpec.getSelectionTypeInDevice() == 2) {
                            bluetoothConnected = false;
                            // Selection type 2 marks the created items as external and clears the
                            // shared bluetoothConnected flag first.
                            createFormFieldsForFieldSpec(sectionSpec, true);
                        }
                    } else {
                        createFormFieldsForFieldSpec(sectionSpec, false);
                    }
                } else {
                    List<Long> groupSpecIds = null;
                    if (isInEditMode()) {
                        if (localFormId != null) {
                            // An existing form, or any form outside edit mode, uses its linked
                            // ids; only a new form in edit mode falls back to findRelatedIds.
                            groupSpecIds = getLinkedIds(sectionSpec);
                        } else {
                            groupSpecIds = findRelatedIds(sectionSpec);
                        }
                    } else {
                        groupSpecIds = getLinkedIds(sectionSpec);
                    }
                    if (groupSpecIds != null) {
                        // Because && binds tighter than ||, this reads as: type 1 always, type 2
                        // outside edit mode, or type 2 in edit mode for a form that already has a
                        // local id.
                        if (sectionSpec.getSelectionTypeInDevice() == 1 || sectionSpec.getSelectionTypeInDevice() == 2 && !isInEditMode() || (localFormId != null && isInEditMode() && sectionSpec.getSelectionTypeInDevice() == 2)) {
                            for (long groupSpecId : groupSpecIds) {
                                FormItem.addSectionGroupAppended(this, sectionSpec.getSectionSpecId(), fieldId, groupSpecId, null, null, groupId);
                            }
                        }
                    }
                }
            }
        } else {
            List<Integer> newPageIds = null;
            int size;
            if (isInEditMode()) {
                size = localFormId == null && draftFormId == null ? sectionSpec.getMinEntries() : getAssignedRouteIds(sectionSpec).size();
            } else {
                newPageIds = getAssignedRouteIds(sectionSpec);
                size = newPageIds.size();
            }
            WorkFormAutoFillSpecDto workFormAutoFillSpecDto = formTracker.findEnabledAutoFill(getSelectedDrawable(), getParentId());
            Long formLocalId = null;
            if (workFormAutoFillSpecDto != null) {
                WorkFormAutoFillSpec workFormAutoFillSpec = formPrinter.getSectionConfiguration(workFormAutoFillSpecDto.getWorkFormAutoFillId(), sectionSpec.getSectionSpecUniqueId());
                if (workFormAutoFillSpec != null) {
                    String sourceSectionUniqueId = workFormAutoFillSpec.getSourceSectionSpecUniqueId();
                    if (sourceSectionUniqueId != null) {
                        formLocalId = templateCache.getLatestFormId(getCurrentId());
                        if (formLocalId != null) {
                            Long sourceFormSpecId = assignmentStore.getFormSpecId(formLocalId);
                            if (sourceFormSpecId != null) {
                                Long sourceSectionSpecId = formDataStore3.getSectionSpecId(sourceSectionUniqueId, sourceFormSpecId);
                                if (sourceSectionSpecId != null) {
                                    int availableInstances = assignmentStore.countInstances(formLocalId, sourceSectionSpecId);
                                    if (availableInstances > 0) {
                                        // clamp the auto-filled instance count to the section's entry limits
                                        int max = sectionSpec.getMaxEntries();
                                        int min = sectionSpec.getMinEntries();
                                        // Example: max 5 and min 1 with 8 source instances gives
                                        // 5, and 3 gives 3; min 4 with 2 instances gives 4.
                                        size = availableInstances > max ? max : (availableInstances < min ? min : availableInstances);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int index = 1; index <= size; index++) {
                if (workFormAutoFillSpecDto != null && formLocalId != null) {
                    FormItem.addSectionGroup(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, index);
                } else if (!isInEditMode()) {
                    FormItem.addSectionGroupForEdit(this, sectionSpec.getSectionSpecId(), null, null, null, null, null, newPageIds.get(index - 1));
                } else {
                    FormItem.addSectionGroupAppended(this, sectionSpec.getSectionSpecId(), null, null, null, null, null);
                }
            }
        }
    }

    /**
     * Scans the text line by line for the literal "<tag>"; a tag split across lines, or written
     * with attributes or as "<tag/>", is not found. Any read error is reported as not found.
     */
    private boolean containsFormTag(String printContent, String tag) {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(printContent));
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("<" + tag + ">")) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Reads the workflow spec for formId through the caller's database wrapper rather than opening
     * a new one.
     */
    private FormSpec2 findFormStatus(DatabaseWrapper database) {
        return WorkFlowSpecDao.getInstance(getApplicationContext()).getBySpecIdWithDatabase(database, formId);
    }

    /**
     * Writes one type 0 row for each field group spec of the form, saved at once as expanded and
     * not dirty. The group spec id goes into the display value, its page id into the page spec id,
     * and its display order into the page id slot.
     */
    private void createFormDrafts() {
        List<FormFieldGroupSpec> groupSpecs = FormFieldGroupStore.getInstance(getApplicationContext()).getByFormSpec(formId);
        for (FormFieldGroupSpec formFieldGroupSpec : groupSpecs) {
            FormItem formItem = new FormItem();
            formItem.setItemType(0);
            formItem.setDisplayValue(formFieldGroupSpec.getFormFieldGroupSpecId());
            formItem.setPageSpecId(formFieldGroupSpec.getPageId());
            formItem.setPageId(formFieldGroupSpec.getDisplayOrder());
            formItem.setExpanded(true);
            formItem.setDirty(false);

            formItem.saveItem(database);
        }
    }

    /**
     * Removes instance rows of the field mapped under key 4 whose stored local value is not in
     * latestEntries. Views belonging to that field's section group items are excluded from the
     * search and so are never deleted. Each remaining instance's local value must parse as a long.
     * Example: latestEntries [11, 12] with instances holding 11 and 13 deletes only the instance
     * view holding 13.
     */
    private void deleteStaleFormEntries(List<Long> latestEntries) {
        HashMap<Integer, String> fieldSpecMap = fieldMappings.getFieldSpecMapByType(formUuid, 1, 4);
        if (fieldSpecMap.size() > 0) {
            List<FormItem> groupItems = FormItem.findSectionGroupItems(database, getIdByName(fieldSpecMap.get(4)), true);
            List<Integer> viewIds = new ArrayList<>();
            for (FormItem item : groupItems) {
                viewIds.add(item.getViewId());
            }
            // Stays empty when the field has no group items, so the search below excludes no view
            // ids.
            String groupViewIdExclude = "";
            if (viewIds.size() > 0) {
                groupViewIdExclude = TextUtils.join(",", viewIds);
            }

            List<FormItem> instanceFundItems = FormItem.findInstanceItems(database, getIdByName(fieldSpecMap.get(4)), fieldSpecMap.get(4), groupViewIdExclude);
            for (int i = 0; i < instanceFundItems.size(); i++) {
                if (!latestEntries.contains(Long.parseLong(instanceFundItems.get(i).getLocalValue()))) {
                    FormItem.deleteItemsByInstanceView(database, instanceFundItems.get(i).getInstanceViewId());
                }
            }
        }
    }

    /**
     * Refused for sign-in, sign-out, rejection and check-in fills, and for a locked or cancelling
     * form. It then follows the draft preference, which defaults to true. An already saved form
     * that is neither temporary nor a draft can no longer be saved as a draft.
     */
    private boolean canSaveDraft() {
        if (actionMode == FormAction.FILL_SIGN_IN_FORM
                || actionMode == FormAction.FILL_SIGN_OUT_FORM
                || actionMode == FormAction.FILL_WORK_REJECTION_FORM
                || actionMode == FormAction.FILL_WORK_ACTION_REJECTION_FORM
                || actionMode == FormAction.FILL_CHECK_IN_FORM
                || isFormLocked
                || isCancelling) {
            return false;
        }

        boolean showDraftButton = preferences.getBoolean("allowUserToSaveFormAsDraft", true);
        if (!showDraftButton) {
            return false;
        }

        if (localFormId != null) {
            Form form = formDao.getForm(localFormId);
            if (form != null && !form.isTemporary() && !form.isDraft()) {
                return false;
            }
        }

        // Every refusing case has already returned, so this is always true.
        return showDraftButton;
    }

    /**
     * Reads the form's current workflow stage record through the shared database instance; null
     * means the form has no stage.
     */
    private ButtonStyle getCurrentFormStatus() {
        DatabaseManager instance = DatabaseManager.getInstance(getApplicationContext());
        DatabaseWrapper database = instance.getDatabase();
        return getFormRecord(database);
    }

    /**
     * Writes one type 2 header row for each section of the form, with its visibility and
     * dependency criteria loaded from the spec. The header row is saved before createFormItems
     * adds that section's instance groups, so each section's rows follow its header.
     */
    private void createFormControls() {
        List<SectionSpec> sectionSpecs = SectionSpecDao.getInstance(getApplicationContext()).getSectionSpecsForForm(formId);
        for (SectionSpec sectionSpec : sectionSpecs) {
            FormItem formItem = new FormItem();
            formItem.setItemType(2);
            formItem.setDisplayValue(sectionSpec.getSectionTitle());
            formItem.setSectionSpecId(sectionSpec.getSectionSpecId());
            formItem.setPageId(sectionSpec.getPageId());
            formItem.setDisplayOrder(sectionSpec.getDisplayOrder());
            formItem.setExpanded(true);
            formItem.setDirty(false);
            formItem.setVisibleThroughSpec(sectionSpec.isVisible());
            formItem.loadDependencyCriteria(this, formId);
            formItem.saveItem(database);
            createFormItems(sectionSpec);
        }
    }
}
