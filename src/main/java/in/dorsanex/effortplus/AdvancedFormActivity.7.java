/*
 * Lets the user fill in a multi-item form, checks it against stock, free-of-charge (FOC) and
 * unit-conversion rules, and then writes it to the local database. saveOrSubmitForm is the entry
 * point. It either submits a saved draft online or calls saveFormWithChecks, which guards against
 * missing network and running syncs before validating. On the non-draft path, saveFormWithChecks
 * fills the shared deductedQuantities, bulkRecords and secondaryRecords collections and runs the
 * checks in a fixed order, stopping at the first failure with a dialog. saveFormRecord persists
 * the form header, its rebound field values, check-in links and location inside the shared
 * dbTransaction. The two allocate methods spread a requested quantity across stock entries,
 * accumulating usage in a caller-owned map.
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
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao2;
import in.dorsanex.effortplus.dao.CustomEntityActivityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocalizeFormFieldDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.ActivitySpec;
import in.dorsanex.effortplus.model.CustomEntityActivitySpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the FormController handed to item helpers and listens for tab and sync events. Every
 * failure branch of the save flow re-enables the saveForm menu item and ends any open
 * dbTransaction, so a new attempt can start cleanly.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {

    /**
     * Set by the dialog buttons in the save flow: true only when the user chooses Continue on the
     * warning dialog, false when a failure or cancel dialog is dismissed.
     */
    public boolean isDirty2 = false;
    private String formUuid;
    private int activeTabIndex;
    private String formName2;
    /**
     * Form spec id, written into every saved form and passed to the intent-processing helpers.
     */
    private long formId;
    /**
     * Together with startTime, a nonzero pair lets saveFormRecord add closedAtTime minus startTime
     * to the form's turnaround time.
     */
    private long closedAtTime;
    private long startTime;
    private long durationMillis;
    private boolean isDirty;
    private Context context;
    /**
     * Null until the first save of a new form; saveFormRecord then sets it from the saved form's
     * local id, so later saves update that same row.
     */
    private Long localFormId;
    private Integer jobStateId;
    private Long actionSpecId2;
    private Long customerId;
    private Long selectedEntityId;
    /**
     * Created lazily while a sync is running and set back to null by SyncDoneReceiver once
     * dismissed, so the next sync conflict builds a new dialog.
     */
    private ProgressDialog syncWaitDialog;
    private LinearLayout formContainer;
    private Button positiveButton;
    private Button actionButton;
    private FormAction actionMode;
    /**
     * Shared write transaction used by every save step. Each early exit ends it only if it is
     * still in a transaction.
     */
    private DatabaseWrapper dbTransaction;
    private SQLiteDatabase database;
    private SettingsStore preferences;
    private EmployeeDao configStore;
    private FieldsDao attachmentService;
    private SectionFieldDao fieldIdMapper;
    private FormRepository formDao;
    private FormSpecDao formSpecDao;
    private CustomEntityActivityDao formCustomEntityDao;
    private ActivitySpecDao appStateStore;
    private WorkActionSpecDao actionSpecRepo;
    private boolean forcePerformActivity;
    private boolean hasUnitConversion;
    private SectionFieldStore assignmentStore;
    private OfflineListUpdateDao fieldManager;
    private PromotionDiscountStore actionHelper;
    private EntityDao actionHandler;
    private EntityFieldDao amountDao;
    private boolean inputControlVertical;
    /**
     * Initialised to false.
     */
    private boolean isSyncing = false;
    private boolean isFormLocked;
    WorkSyncListener listener;
    private ArrayList<Dialog> registeredDialogs;
    Menu optionsMenu;
    private boolean allowEdit;
    private boolean isCancelling;
    private FieldOptions approvalOptions;
    /**
     * Static, so shared by every instance. When validation fails, errorCount of 0 together with
     * currentPage above 0 turns the failure into a warning the user may override.
     */
    public static int currentPage;
    /**
     * Static text shown in the overridable warning dialog when validation fails without errors.
     */
    public static StringBuilder warningMessage;
    public static int errorCount;
    private PromotionFormSpecDao fieldMappings;
    private LocalizeFormFieldDao entityStore;
    private DownloadReceiver downloadReceiver;
    boolean isDraftSaved;

    /**
     * Per-entry quantities already taken during the current save attempt. It is cleared before the
     * stock checks run and again when a stock or FOC failure dialog is dismissed.
     */
    HashMap<Long, Double> deductedQuantities = new HashMap<>();
    /**
     * Records fed to the product unit-conversion check. The list is cleared, not replaced, at the
     * start of each non-draft save.
     */
    List<StringFieldsHolder> bulkRecords = null;
    /**
     * Records fed to the FOC unit-conversion check, cleared in the same way as bulkRecords.
     */
    List<StringFieldsHolder> secondaryRecords = null;

    /**
     * Closes the sync-wait dialog when the sync-done broadcast arrives. Any exception raised while
     * dismissing is swallowed.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Constant-first equals, so a null intent action simply fails the check.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
                    if (syncWaitDialog != null && syncWaitDialog.isShowing()) {
                        syncWaitDialog.dismiss();
                        syncWaitDialog = null;
                    }
                }
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Forwards download progress to onDownloadProgress, but only for "download_progress"
     * broadcasts (case-insensitive) that carry a percentage extra.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")){
                // If the fieldSpecId extra is absent, Bundle.getLong reports 0.
                AdvancedFormActivity.this.onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
            }
        }
    }

    /**
     * Saves the form in two passes. The first save creates or updates the header so a local id
     * exists. Old field rows are then deleted and every page item rebinds its value under that id,
     * after which the form is saved again with its final flags and check-in links. The location
     * record and intent data are attached last. Everything goes through dbTransaction, which this
     * method does not commit.
     */
    private void saveFormRecord(boolean isDraft, LocationRecord locationRecord) {
        SettingsStore settingsStore = SettingsStore.getInstance(this.getApplicationContext());
        CustomerRepository.getInstance(this.getApplicationContext());
        Form form;
        boolean formVisible;
        Date formCreationTime = new Date();
        // With no page items there is nothing to bind. The transaction is ended and a toast is
        // posted on the UI thread instead of saving an empty form.
        List<FormItem> formItems = FormItem.findPageItems(database, null);
        if (formItems.isEmpty()) {
            if (null != dbTransaction && dbTransaction.inTransaction()) {
                dbTransaction.endTransaction();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), formName2 + " fields data missing, please try again.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // A new form starts as temporary and uncached and stays invisible. An existing form keeps
        // the processed flag it already had, which is written back further down.
        if (null == localFormId) {
            form = new Form();
            form.setTemporary(true);
            form.setCached(false);

            form.setFilledById(settingsStore.getEmployeeId());
            form.setFilledByName(settingsStore.getEmployeeName());
            form.setCreationTime(formCreationTime);
            formVisible = false;
        } else {
            form = formDao.getForm(localFormId);
            formVisible = form.isFormProcessed();
        }

        // The isDirty flag is stored in the form's favorite flag.
        form.setFavorite(this.isDirty);
        form.setFormSpecId(formId);
        form.setDirty(true);
        form.setTreeDirty(true);
        form.setModifiedById(settingsStore.getEmployeeId());
        form.setModifiedByName(settingsStore.getEmployeeName());
        form.setModificationTime(formCreationTime);

        // The first save is needed so that getLocalId returns the id used to delete and rebind the
        // field rows below.
        formDao.saveFormInDb(dbTransaction, form, false, null);
        localFormId = form.getLocalId();

        // Database logging is switched on only around the field deletes, and only when
        // enableLogsForCustomerForm is set.
        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logDebug("Delete fields method from AdvancedFormAct", String.valueOf(localFormId));
        // Both plain and section field rows are removed before rebinding. Without this, values the
        // user cleared would stay in the database next to the new ones.
        attachmentService.deleteFormFieldsIn(dbTransaction, localFormId, "deleting form fields before form save");
        assignmentStore.deleteFormFieldsWith(dbTransaction, localFormId, "deleting section form fields before form save");
        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "false", false);
        }

        // Turnaround time accumulates across saves. For example, startTime 1,000 and closedAtTime
        // 61,000 give 60,000 ms, which is added to a stored 30,000 for a total of 90,000.
        if (startTime != 0 && closedAtTime != 0 && AppUtils.isTurnAroundTimeEnabled()) {
            durationMillis = closedAtTime - startTime;
            if (form.getTurnAroundTime() != null) {
                form.setTurnAroundTime(durationMillis + form.getTurnAroundTime());
            } else {
                form.setTurnAroundTime(durationMillis);
            }
        }

        // Each item gets a helper built for its type, and that helper writes its current value
        // into rows keyed by localFormId.
        for (FormItem formItem : formItems) {
            ItemHelperFactory.createItemHelper(this, this, formContainer, formItem).bindValue(dbTransaction, localFormId, null);
        }
        // The form is no longer temporary once its fields are bound. Validation is reset to false
        // so the saved form is validated again later.
        form.setTemporary(false);
        form.setDraft(isDraft);
        form.setForcePerformActivity(forcePerformActivity);

        form.setValidated(false);
        form.setFormProcessed(formVisible);

        // A cancelling save clears the stock status.
        if (isCancelling) {
            form.setStockStatus(0);
        }
        // When hasUnitConversion is set, the list-update status is reset unless the spec's stock
        // update type is 1.
        if (hasUnitConversion) {
            int stockUpdationType = fieldManager.getStockUpdateType(formUuid);
            if (stockUpdationType != 1) {
                form.setListUpdateStatus(0);
            }
        }

        // The form is linked to the latest check-in of the checked-in customer only if three
        // things hold: a customer is checked in, the spec has activity specs, and some item of
        // type 7 holds that customer id as its local value.
        Long selectedCustomerId = settingsStore.getLongFrom(dbTransaction, "checkInCustomer");
        List<ActivitySpec> activitySpecList = appStateStore.getActivitySpecsByFormUniqueId(formSpecDao.getUniqueId(getCurrentTime()));
        if (selectedCustomerId != null && activitySpecList != null) {
            if (activitySpecList.size() > 0) {
                List<FormItem> formItemList = FormItem.findItemsByTypeAndLocalValue(database, 7, String.valueOf(selectedCustomerId));
                if (formItemList.size() > 0) {
                    Long checkInRecordId = CheckInLocationDao.getInstance(getApplicationContext())
                            .queryLatestIdByCustomer(dbTransaction, selectedCustomerId);
                    form.setCheckinId(checkInRecordId);
                }
            }
        }
        //for custom entity
        Long selectedCustomerEntityId = settingsStore.getLongFrom(dbTransaction, "checkInCustomEntity");
        List<CustomEntityActivitySpec> customEntityActivitySpecs = formCustomEntityDao.getBySpecUniqueId(formSpecDao.getUniqueId(getCurrentTime()));
        if (selectedCustomerEntityId != null && customEntityActivitySpecs != null) {
            if (customEntityActivitySpecs.size() > 0) {
                List<FormItem> customEntityFormItemList = FormItem.findItemsByTypeAndLocalValue(database, 32, String.valueOf(selectedCustomerEntityId));
                if (customEntityFormItemList.size() > 0) {
                    Long checkOutRecordId = CheckInOutLocationDao2.getInstance(getApplicationContext())
                            .getLatestIdByCustomerId(dbTransaction, selectedCustomerEntityId);
                    form.setCustomEntityCheckInId(checkOutRecordId);
                }
            }
        }
        // The second save writes the final flags, turnaround time and check-in ids that were set
        // after the first save.
        formDao.saveFormInDb(dbTransaction, form, false, null);

        settingsStore.setSetting("dbLoggingEnabled", "true");
        EffortApplication.logDebug("LocalFormId", ""+form.getLocalId());
        settingsStore.setSetting("dbLoggingEnabled", "false");
        LocationsDao locationStore = LocationsDao.getInstance(getApplicationContext());
        // A location is attached only if it is not yet tied to a form, so a record already linked
        // elsewhere is left as it is.
        if (locationRecord != null && locationRecord.getLocalFormId() == null) {
            locationRecord.setLocalFormId(localFormId);
            locationStore.upsertLocation(dbTransaction, locationRecord);
        }

        if (settingsStore.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "true", false);
        }
        // Intent-supplied data and links are processed after the form has its local id and final
        // state.
        AppUtils.processFormIntentData(getApplicationContext(), dbTransaction, form, getIntent(), formId);
        AppUtils.processFormIntentLinks(getApplicationContext(), dbTransaction, form, getIntent(), formId);
        if (settingsStore.getBoolean("enableLogsForCustomerForm", false)) {
            settingsStore.writeSetting(dbTransaction, "dbLoggingEnabled", "false", false);
        }
    }

    /**
     * A null intent counts as "not edited". Otherwise the has_edited_existing_form extra is read,
     * defaulting to false.
     */
    public static boolean hasEditedExistingForm(Intent intent) {
        if (null == intent) {
            return false;
        }
        return intent.getBooleanExtra("has_edited_existing_form", false);
    }

    /**
     * Delegates to buildFormIntent with the OPEN_FORM action and a true flag.
     */
    public static Intent createOpenFormIntent(Context context, long aFormSpecId, ViewMode viewMode) {
        return buildFormIntent(context, aFormSpecId, viewMode, FormAction.OPEN_FORM, true);
    }

    /**
     * Returns true when a save was started or when a draft was handled. It returns false when the
     * network check fails, when a sync is running, or when validation fails without the warning
     * dialog. When a check fails and a dialog is shown, it returns isDirty2 as it stands at that
     * moment, because the dialog's buttons only change it later.
     */
    private boolean saveFormWithChecks(boolean isDraft) {
        // Forms that allow editing need a network connection before any save.
        if (allowEdit && !AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoNetworkAlert(this);
            return false;
        }
        // An active sync or file upload blocks the save, and this path always ends with false. If
        // the sync-wait setting is on, the dialog lets the user interrupt; otherwise the sync
        // state is reset and a sync is started at once.
        if (AppUtils.isSyncRunning(context) || BackgroundFileTransferService.uploadProgressActive) {
            if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                if (syncWaitDialog == null)
                    syncWaitDialog = new ProgressDialog(context);
                syncWaitDialog.setMessage("Sync in progress, please try again.");
                syncWaitDialog.setCancelable(false);
                syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSyncState();
                        startSync();
                        dialog.dismiss();
                    }
                });
                syncWaitDialog.show();
            } else {
                resetSyncState();
                startSync();
            }
        } else {
            // Automatic sync is switched off before the save proceeds.
            SyncService.syncEnabled = false;
            // A draft skips validation and all stock checks. If the spec enables draft location,
            // saving and the toast happen here only when captureLocationIfNeeded did not start a
            // location request.
            if (isDraft) {
                int allowDraftLocation = formSpecDao.getDraftLocationEnabled(formUuid);
                if (allowDraftLocation == 1) {
                    boolean requestLocation = captureLocationIfNeeded(isDraft);
                    if (!requestLocation) {
                        saveInBackground(isDraft);
                        Toast.makeText(this, formName2 + " saved successfully .", Toast.LENGTH_LONG).show();
                    }
                } else {
                    saveInBackground(isDraft);
                    Toast.makeText(this, formName2 + " saved successfully .", Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (validateAllForms()) {
                // The accumulators are reset so that quantities from an earlier failed attempt do
                // not count against stock again.
                deductedQuantities.clear();
                if (bulkRecords != null) {
                    bulkRecords.clear();
                }
                if (secondaryRecords != null) {
                    secondaryRecords.clear();
                }
                // Promotion-enabled specs use the rule-set path and its own checks. Other specs
                // apply discount, service and matched-field filters and use the direct checks. The
                // same flag picks the variant at every step below.
                boolean promotionEnabled = actionHelper.hasEnabledConfiguration(formUuid);
                if (promotionEnabled) {
                    loadFilterMaps();
                    applyRuleSet(formId, formUuid);
                } else {
                    loadFormLists();
                    applyDiscountFilter(formUuid);
                    applyServiceFilter(formUuid);
                    applyMatchedFields(formUuid);
                }
                // One message builder collects the details for whichever check fails first.
                StringBuilder msgBuilder = new StringBuilder();
                boolean isStockAvailable;
                if (promotionEnabled) {
                    isStockAvailable = checkStockForForm(deductedQuantities, msgBuilder);
                } else {
                    isStockAvailable = checkStockForProduct(deductedQuantities, msgBuilder);
                }
                // First check: stock quantities. Dismissing the failure dialog also clears
                // deductedQuantities.
                if (!isStockAvailable) {
                    AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Insufficient Stock").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isDirty2 = false;
                            deductedQuantities.clear();
                        }
                    }).create();
                    updateFormMsg.setCanceledOnTouchOutside(false);
                    updateFormMsg.show();
                    if (optionsMenu != null) {
                        if (optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                    }
                    if (null != dbTransaction && dbTransaction.inTransaction()) {
                        dbTransaction.endTransaction();
                    }
                    return isDirty2;
                } else {
                    // Second check, reached only when stock suffices: FOC availability, using the
                    // same deductedQuantities.
                    boolean isFocAvailable;
                    if (promotionEnabled) {
                        isFocAvailable = applyPriceDeductions(deductedQuantities, msgBuilder);
                    } else {
                        isFocAvailable = validatePrices(deductedQuantities, msgBuilder);
                    }
                    if (!isFocAvailable) {
                        AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Insufficient FOC !").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                isDirty2 = false;
                                deductedQuantities.clear();
                            }
                        }).create();
                        updateFormMsg.setCanceledOnTouchOutside(false);
                        updateFormMsg.show();
                        if (optionsMenu != null) {
                            if (optionsMenu.findItem(R.id.saveForm) != null) {
                                optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                            }
                        }
                        if (null != dbTransaction && dbTransaction.inTransaction()) {
                            dbTransaction.endTransaction();
                        }
                        return isDirty2;
                    } else {
                        // Third check: unit conversion for the product records in bulkRecords.
                        boolean isUnitConversionAvailable;
                        if (promotionEnabled) {
                            isUnitConversionAvailable = checkStockAvailable(formUuid, bulkRecords, msgBuilder);
                        } else {
                            isUnitConversionAvailable = checkStockDirect(formUuid, bulkRecords, msgBuilder);
                        }

                        if (!isUnitConversionAvailable) {
                            AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Unit conversion is not available for the products").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    isDirty2 = false;
                                    bulkRecords.clear();
                                }
                            }).create();
                            updateFormMsg.setCanceledOnTouchOutside(false);
                            updateFormMsg.show();
                            if (optionsMenu != null) {
                                if (optionsMenu.findItem(R.id.saveForm) != null) {
                                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                                }
                            }
                            if (null != dbTransaction && dbTransaction.inTransaction()) {
                                dbTransaction.endTransaction();
                            }
                            return isDirty2;
                        } else {
                            // Fourth check: unit conversion for the FOC records in
                            // secondaryRecords.
                            boolean isFOCUnitConversionAvailable;
                            if (promotionEnabled) {
                                isFOCUnitConversionAvailable = checkStockAvailable(formUuid, secondaryRecords, msgBuilder);
                            } else {
                                isFOCUnitConversionAvailable = checkStockDirect(formUuid, secondaryRecords, msgBuilder);
                            }

                            if (!isFOCUnitConversionAvailable) {
                                AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Unit conversion is not available for the FOC").setMessage(msgBuilder.toString()).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        isDirty2 = false;
                                        secondaryRecords.clear();
                                    }
                                }).create();
                                updateFormMsg.setCanceledOnTouchOutside(false);
                                updateFormMsg.show();
                                if (optionsMenu != null) {
                                    if (optionsMenu.findItem(R.id.saveForm) != null) {
                                        optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                                    }
                                }
                                if (null != dbTransaction && dbTransaction.inTransaction()) {
                                    dbTransaction.endTransaction();
                                }
                                return isDirty2;
                            } else {
                                // After all four checks pass, the final save runs now unless a
                                // location request was started by captureLocationIfNeeded.
                                boolean requestLocation = captureLocationIfNeeded(isDraft);
                                if (!requestLocation) {
                                    saveInBackground(false);
                                }
                            }
                        }
                    }
                }
                return true;
            } else {
                // Validation failed. Here the saveForm item is re-enabled without checking whether
                // findItem found it.
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                }
                // No errors but a page beyond the first produces a warning. Continue saves anyway
                // with isDirty2 set to true, while cancel ends the transaction.
                if (errorCount == 0 && currentPage > 0) {
                    AlertDialog updateFormMsg = new AlertDialog.Builder(getContext()).setTitle("Warning !").setMessage(warningMessage).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isDirty2 = true;
                            saveInBackground(false);
                        }
                    }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isDirty2 = false;
                            if (null != dbTransaction && dbTransaction.inTransaction()) {
                                dbTransaction.endTransaction();
                            }
                        }
                    }).create();
                    updateFormMsg.setCanceledOnTouchOutside(false);
                    updateFormMsg.show();
                    return isDirty2;
                } else {
                    // Either a generic toast or the stored stock-configuration message is shown,
                    // depending on the displayed flag. Dismissing the message resets both settings
                    // so it appears only once.
                    if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();
                    }
                    if (preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        AlertDialog stockMsg = new AlertDialog.Builder(getContext()).setMessage(preferences.getStringOr("errorMessageForStockConfiguration", "")).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                preferences.setSetting("errorMessageForStockConfigurationDisplayed", "false");
                                preferences.setSetting("errorMessageForStockConfiguration", "");
                                isDirty2 = false;
                            }
                        }).create();
                        stockMsg.setCanceledOnTouchOutside(false);
                        stockMsg.show();
                    }
                    if (null != dbTransaction && dbTransaction.inTransaction()) {
                        dbTransaction.endTransaction();
                    }
                }
            }
        }
        return false;
    }

    // Spreads the requested quantity over the available stock entries, recording the used share per entry.
    private HashMap<String, Double> allocateProductStock(HashMap<Integer, Long> productFieldsMap, Long productId, HashMap<Integer, Long> uomFieldsMap, Long uomId, HashMap<Integer, Long> focFieldsMap, String formUniqueId, boolean isIntegerId, String focName, String uomLocalValue, Double key, Double remainingStock, HashMap<Long, Double> allocatedStockMap, StringBuilder msgBuilder) {
        // The FOC field's local value is looked up here and passed into both the quantity query
        // and the multiplier query.
        String localFocId = amountDao.getLocalValueOfField(productFieldsMap, isIntegerId, focName);
        HashMap<Long, Double> availableEntityMap = amountDao.getQuantityMapWithFields(productFieldsMap, productId, uomFieldsMap, uomId, focFieldsMap, formUniqueId, false, localFocId, uomLocalValue, true);
        HashMap<String, Double> allocationResult = new HashMap<>();
        if (availableEntityMap != null && availableEntityMap.size() > 0) {
            Iterator<Long> entKeyIterator = availableEntityMap.keySet().iterator();
            Double currentRequested = remainingStock;
            while (entKeyIterator.hasNext()) {
                double multiplier = 0;
                Long currEntKey = entKeyIterator.next();
                multiplier = amountDao.getMultiplierForEntity(productId, uomFieldsMap, uomId, focFieldsMap, formUniqueId, localFocId, uomLocalValue, currEntKey, true);

                Double currAvailable = 0.0;
                // Earlier allocations are converted back to request units with the multiplier and
                // subtracted. For example, 8 available with 2 already allocated at multiplier 2
                // leaves 4.
                if (allocatedStockMap.containsKey(currEntKey)) {
                    currAvailable = availableEntityMap.get(currEntKey) - (allocatedStockMap.get(currEntKey) * multiplier);
                } else {
                    currAvailable = availableEntityMap.get(currEntKey);
                }
                // For example, with a request of 10 and multiplier 2, entry A with 6 fails: A is
                // recorded as 3, and 4 is still needed. Entry B with 8 then succeeds: 2 is added
                // for B, and the result is isValid 1.0 with remainingQuan 4.
                if (currAvailable >= currentRequested) {
                    if (allocatedStockMap.containsKey(currEntKey)) {
                        allocatedStockMap.put(currEntKey, allocatedStockMap.get(currEntKey) + (currentRequested / multiplier));
                    } else {
                        allocatedStockMap.put(currEntKey, currentRequested / multiplier);
                    }
                    allocationResult.put("isValid", 1.0);
                    // On success, remainingQuan is the amount taken from this last entry, not
                    // zero.
                    allocationResult.put("remainingQuan", currentRequested);
                    return allocationResult;
                } else {
                    // The entry is recorded as its full availability in entry units, replacing any
                    // earlier value for that key.
                    allocatedStockMap.put(currEntKey, (availableEntityMap.get(currEntKey) / multiplier));
                    currentRequested -= currAvailable;
                    allocationResult.put("isValid", 0.0);
                    allocationResult.put("remainingQuan", currentRequested);
                }
            }
        }
        return allocationResult;
    }

    /**
     * A null intent counts as "not deleted". Otherwise the form_deleted extra is read, defaulting
     * to false.
     */
    public static boolean isFormDeleted(Intent intent) {
        if (null == intent) {
            return false;
        }
        return intent.getBooleanExtra("form_deleted", false);
    }

    /**
     * Delegates to buildLinkedFormIntent with the fixed flag true, passing the linked id and flag
     * through.
     */
    public static Intent createLinkedFormIntent(Context context, long aFormSpecId, ViewMode viewMode, FormAction action, long linkedId, boolean linkedFlag) {
        return buildLinkedFormIntent(context, aFormSpecId, viewMode, action, true, linkedId, linkedFlag);
    }

    /**
     * Forms saved as drafts are submitted online: this needs a network connection and full
     * validation, and a confirmation step when activeTabIndex is above 0. All other forms go
     * through saveFormWithChecks as a final, non-draft save.
     */
    private void saveOrSubmitForm() throws JSONException {
        if (isDraftSaved) {
            if (AppUtils.isNetworkAvailable(context)) {
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                }
                if (validateAllForms()) {
                    if (activeTabIndex > 0) {
                        confirmOnlineSubmit();
                    } else {
                        submitOnlineForm();
                    }
                } else {
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                    }
                    if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();
                    }
                    // The stock-configuration flag is cleared after a failed validation, so its
                    // message is not carried over to the next attempt.
                    preferences.setSetting("errorMessageForStockConfigurationDisplayed", "false");
                }
            } else {
                Toast.makeText(context, "This is an online form you can fill this only when you connected to network.", Toast.LENGTH_LONG).show();
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                }
            }
        } else {
            saveFormWithChecks(false);
        }
    }

    // Spreads the requested FOC quantity over the available entries, recording the used share per entry.
    private HashMap<String, Double> allocateFocStock(String productLocalId, boolean isIntegerId, String focName, String uomLocalValue, Double key, Double remainingFoc, HashMap<Long, Double> allocatedFocMap, StringBuilder msgBuilder) {
        String localFocId = amountDao.getFieldValueForEntity(isIntegerId, focName);
        HashMap<Long, Double> availableFoc = null;
        if (isIntegerId) {
            availableFoc = amountDao.getStockQuantityMap(productLocalId, true, localFocId, uomLocalValue, true);
        } else {
            availableFoc = amountDao.getDiscountAmounts(productLocalId, false, localFocId, uomLocalValue, true);
        }
        HashMap<String, Double> allocationResult = new HashMap<>();
        if (availableFoc != null && availableFoc.size() > 0) {
            Iterator<Long> focKeyIterator = availableFoc.keySet().iterator();
            Double currentRequested = remainingFoc;
            while (focKeyIterator.hasNext()) {
                double multiplier = 0;
                Long currFocKey = focKeyIterator.next();
                if (isIntegerId) {
                    multiplier = amountDao.getMultiplier(productLocalId, localFocId, uomLocalValue, currFocKey, true);
                } else {
                    multiplier = amountDao.getMultiplierByProduct(productLocalId, localFocId, uomLocalValue, currFocKey, true);
                }
                Double currAvailable = 0.0;
                // Earlier FOC allocations, converted back with the multiplier, are subtracted from
                // this entry's availability.
                if (allocatedFocMap.containsKey(currFocKey)) {
                    currAvailable = availableFoc.get(currFocKey) - (allocatedFocMap.get(currFocKey) * multiplier);
                } else {
                    currAvailable = availableFoc.get(currFocKey);
                }
                // If this entry covers what is still requested, the request divided by the
                // multiplier is added to its allocation and the method returns isValid 1.0.
                if (currAvailable >= currentRequested) {
                    if (allocatedFocMap.containsKey(currFocKey)) {
                        allocatedFocMap.put(currFocKey, allocatedFocMap.get(currFocKey) + (currentRequested / multiplier));
                    } else {
                        allocatedFocMap.put(currFocKey, currentRequested / multiplier);
                    }
                    allocationResult.put("isValid", 1.0);
                    allocationResult.put("remainingQuan", currentRequested);
                    return allocationResult;
                } else {
                    // If the entry falls short, it is recorded as fully used, its availability is
                    // subtracted from the request, and the loop moves on to the next entry.
                    allocatedFocMap.put(currFocKey, (availableFoc.get(currFocKey) / multiplier));
                    currentRequested -= currAvailable;
                    allocationResult.put("isValid", 0.0);
                    allocationResult.put("remainingQuan", currentRequested);
                }
            }
        }
        return allocationResult;
    }
}
