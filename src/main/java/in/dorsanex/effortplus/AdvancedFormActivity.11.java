/*
 * Runs a tabbed form screen and, once a form is saved, pushes the entered quantities into stored
 * entity and custom-entity fields, checks and deducts stock, and updates workflow action statuses.
 * It also formats lines for receipt printers and copies remote data-source responses into form
 * fields. onFormSaved is the post-save path: it updates next-action statuses, then marks a
 * sign-out record, then, unless told to skip, applies list updates, custom-entity updates and
 * quantity deductions. The stock checks fill deductedQuantities and a shared message buffer that
 * the later deductions read. When an existing form is re-edited, previousValueMaps, amounts,
 * previousCustomValueMaps and historyTotals hold the earlier values so that only the change is
 * applied.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.OfflineCustomEntityUpdateDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.OfflineCustomEntityUpdateConfiguration;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.StockFilterDto;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.model.WorkActionSpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c, WorkSyncListener {
    /**
     * Workflow record this form belongs to; onFormSaved updates next-action statuses only when
     * both this and actionSpecId2 are set.
     */
    private Long localWorkId;
    private Context context;

    //holds local actionSpecId corresponding to actionSpecId2 from the caller
    private Long actionSpecId2;

    private SettingsStore preferences;
    private FormSpecDao formSpecDao;
    private SectionFieldDao fieldIdMapper;
    private FormRepository formDao;
    private StockFilterDao formLoader;
    private SectionSpecDao sectionSpecDao;
    private EntityFieldDao amountDao;
    private EntityDao entityDao;
    WorkSyncListener syncListener;
    private PromotionDiscountStore actionHelper;
    private PromotionFormSpecDao fieldMappings;
    private ProgressDialog progressDialog;
    /**
     * Compared with the configured sign-out form spec id in onFormSaved to decide whether a
     * sign-out record is marked.
     */
    private long formId;
    /**
     * Key used for every configuration, stock filter and field-mapping lookup in this class.
     */
    private String formUuid;
    /**
     * Form database that all FormItem lookups and the group query run against.
     */
    private SQLiteDatabase database;
    /**
     * Passed to every entity field update in applyProductEntries.
     */
    private Long localFormId;
    /**
     * When true, edits of an existing form apply the full entered quantity instead of the change
     * from the earlier value.
     */
    private boolean discardPending = false;
    /**
     * Turns on change-only updates; when set, the previous-value lists must already hold one entry
     * per configuration, or the index lookups fail.
     */
    private boolean hasEditedExistingForm = false;
    public boolean isDirty2 = false;

    //previous/old field values for the detail sections of the list update configurations
    List<HashMap> previousValueMaps = new ArrayList<>();

    //previous/old amounts for the non-detail list update configurations
    List<Double> amounts = new ArrayList<>();

    private boolean isSyncing = false;
    private boolean isSaving = false;

    //holds deducted quantities
    HashMap<Long, Double> deductedQuantities = new HashMap<>();

    /**
     * Passed to the amount-applying step chosen in onFormSaved; secondaryRecords gets the same
     * treatment.
     */
    List<StringFieldsHolder> bulkRecords = null;
    List<StringFieldsHolder> secondaryRecords = null;
    /**
     * Keyed by the string form of a section item's local id; checkStockForFormSpec treats a
     * missing key as visible.
     */
    HashMap<String, Boolean> visibilityMap = new HashMap<>();
    private HashMap<Integer, Long> fieldSpecIds;
    private HashMap<Integer, Long> priceMap;
    private HashMap<Integer, Long> childFormIds2;

    //previous/old field values for the detail sections of the custom entity update configurations
    List<HashMap> previousCustomValueMaps;

    //previous/old amounts for the non-detail custom entity update configurations
    List<Double> historyTotals;

    /**
     * Passes download progress broadcasts on to onDownloadProgress for the field spec named in the
     * extras.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the download_progress action that also carries a percentage extra is handled;
            // every other broadcast is ignored.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                AdvancedFormActivity.this.onDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }

    // Applies the difference between the old and new quantities to the configured custom entity fields
    private void applyFieldEntries(DatabaseWrapper db) {
        OfflineCustomEntityUpdateDao dao = OfflineCustomEntityUpdateDao.getInstance(getApplicationContext());
        FormSpecDao formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(getApplicationContext());
        // The configurations are read in a fixed order, and the two counters below depend on that
        // order.
        List<OfflineCustomEntityUpdateConfiguration> offlineUpdateConfigurations = dao.getConfigurations(formUuid);
        int stockType = dao.getStockType(formUuid);
        boolean update = formSpecDao.isCustomEntityUpdateDisabled(formUuid);
        // No update runs when there are no configurations, when the stock type is 2, or when
        // custom-entity updates are disabled for this form.
        if (offlineUpdateConfigurations != null && offlineUpdateConfigurations.size() != 0 && stockType != 2 && !update) {
            FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());
            // decimalFieldCount counts detail-section configurations and indexes
            // previousCustomValueMaps; index counts the other configurations and indexes
            // historyTotals, so both lists must be built in this same configuration order.
            int decimalFieldCount = 0;
            int index = 0;
            for (OfflineCustomEntityUpdateConfiguration config : offlineUpdateConfigurations) {
                if (config.isInDetailSection()) {
                    String section = config.getEntityFieldUniqueId();
                    Long sectionSpecId = fieldIdMapper.getSectionSpecId(section);
                    int j = 0;
                    // Each row of the detail section is visited, and the entity and quantity
                    // fields are read from that row's section instance.
                    List<FormItem> list = FormItem.getSectionItems(database, sectionSpecId, false);
                    for (FormItem listItem : list) {
                        FormItem formItem = FormItem.find(database, config.getEntityFieldUniqueId(), listItem.getSectionInstanceId());
                        FormItem formItem2 = FormItem.find(database, config.getQuantityFieldUniqueId(), listItem.getSectionInstanceId());
                        if (formItem != null && formItem.hasValue()) {
                            Double previousAmount = 0.0;
                            Double newAmount;
                            if (formItem2 != null && formItem2.getLocalValue() != null) {
                                // Operation 3 always applies the full entered quantity, even when
                                // an existing form is being edited.
                                if (hasEditedExistingForm && !discardPending && config.getOperation() != 3) {
                                    // The earlier row values are keyed by row position as a string
                                    // ("0", "1", ...), so rows must come back in the order they
                                    // were recorded. For example, an earlier 5 and a new 8 give a
                                    // change of 3.
                                    String previousItemAmount = previousCustomValueMaps.get(decimalFieldCount).get(j + "").toString();
                                    newAmount = Double.parseDouble(formItem2.getLocalValue()) - Double.parseDouble(previousItemAmount);
                                } else {
                                    newAmount = Double.parseDouble(formItem2.getLocalValue());
                                }
                                // The form stores the entity's remote id, which is turned into a
                                // local id before the target field is looked up.
                                Long entityLocalId = customEntityDao.getLocalId(db, Long.parseLong(formItem.getRemoteValue()));
                                FormField field = fieldsDao.getField(entityLocalId, config.getTargetFieldUniqueId());
                                if (field != null && field.getValue() != null) {
                                    // The stored field value is the starting amount; an empty
                                    // field counts as 0.
                                    previousAmount = Double.parseDouble(field.getValue());
                                }
                                AppUtils.applyCustomEntityUpdate(db, previousAmount, newAmount, field, config, getApplicationContext());
                            }
                        }
                        // Advances for every row, including rows with no entity, so positions stay
                        // aligned with the recorded earlier values.
                        j++;
                    }
                    decimalFieldCount++;
                } else {
                    Double previousUnitPrice = 0.0;
                    Double currentUnitPrice = 0.0;
                    FormField field;
                    // Fields outside a detail section are looked up with a null section instance.
                    FormItem newUnitPrice = FormItem.find(database, config.getQuantityFieldUniqueId(), null);
                    FormItem formItem = FormItem.find(database, config.getEntityFieldUniqueId(), null);

                    String entityId = null;
                    if (formItem != null) {
                        entityId = formItem.getRemoteValue();
                    }

                    // Without a chosen entity nothing is applied, but index still advances below
                    // so the later configurations read the right earlier total.
                    if (entityId != null) {
                        Long entityIdAsNumber = customEntityDao.getLocalId(db, Long.parseLong(entityId));

                        // An entity with no local copy yields a null field, which is still passed
                        // on.
                        if (entityIdAsNumber == null) {
                            field = null;
                        } else {
                            field = fieldsDao.getField(entityIdAsNumber, config.getTargetFieldUniqueId());
                        }

                        if (field != null && field.getValue() != null) {
                            currentUnitPrice = Double.parseDouble(field.getValue());
                        }
                        if (newUnitPrice != null && newUnitPrice.getLocalValue() != null) {
                            Double amountEntered;
                            if (hasEditedExistingForm && !discardPending && config.getOperation() != 3) {
                                // Change-only mode: an entered 10 with an earlier total of 4
                                // applies 6.
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue()) - historyTotals.get(index).doubleValue();
                            } else {
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue());
                            }
                            // Despite its name, this holds the amount to apply; it stays 0 when no
                            // quantity is entered.
                            previousUnitPrice = amountEntered;
                        }
                        AppUtils.applyCustomEntityUpdate(db, currentUnitPrice, previousUnitPrice, field, config, getApplicationContext());
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Tries to cover a stock shortfall through other units of measure and returns true as soon as
     * one attempt reports success. First each from-unit value goes through allocateFocStock,
     * carrying the still-uncovered quantity forward; if that fails, the stored stock values for
     * the unit field go through checkValidity. On failure a line naming the product and its stock
     * is added to sb.
     */
    private boolean deductFromUoms(boolean isPromotion, String entityId,
                                   String formUuid, HashMap<Long, Double> deductedQuantities, StringBuilder sb, Double currentStockLevel, Double decrement,
                                   Double stockChange, String entityUomField, List<String> toValues) {
        HashMap<String, Double> amounts = new HashMap<>(), amounts2 = new HashMap<>();
        for (String val : toValues) {
            EffortApplication.log("FromUOM for the Product", entityId + "," + val);
            // A non-zero remainder from the previous attempt replaces the original decrement, so
            // each unit only tries to cover what is still missing.
            amounts = allocateFocStock(val, isPromotion, entityId, formUuid,
                    currentStockLevel,
                    amounts.get("remainingQuan") != null && amounts.get("remainingQuan") != 0.0 ? amounts.get("remainingQuan") : decrement
                    , deductedQuantities, sb);
            if (amounts != null && amounts.size() > 0) {
                EffortApplication.log("Deduct from higher Quan", entityId + "," + amounts);
                // An isValid of 1.0 means the quantity was fully covered.
                if (amounts.get("isValid") == 1.0) {
                    EffortApplication.log("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                } else {
                    decrement = amounts.get("remainingQuan");
                }
            }
        }

        // The second pass runs only when the first pass produced no result, or its last result was
        // not valid.
        if (amounts.size() == 0 || amounts.size() > 0 && amounts.get("isValid") == 0.0) {
            List<String> values2 = new ArrayList<String>();
            // The promotion flag chooses which of the two stored value lists is used for the
            // second pass.
            if (isPromotion) {
                values2 = amountDao.getStockLocalValues(entityUomField, formUuid, false);
            } else {
                values2 = amountDao.getStockLocalValuesAlt(entityUomField, formUuid, false);
            }
            for (String val : values2) {
                EffortApplication.log("ToUom for the Product", entityId + "," + val);
                amounts2 = checkValidity(val, isPromotion, entityId, formUuid, currentStockLevel,
                        (amounts2 != null && amounts2.size() > 0 && amounts2.get("remainingQuan") != null && amounts2.get("remainingQuan") != 0.0) ? amounts2.get("remainingQuan") : decrement,
                        deductedQuantities, sb);
                if (amounts2 != null && amounts2.size() > 0) {
                    if (amounts2.get("isValid") == 1.0) {
                        EffortApplication.log("Sufficient Stock Deducted from higher Quan", "true");
                        return true;
                    }
                }
            }
        }
        String productName = entityDao.getEntityName(Long.parseLong(entityId));
        // Messages read like "<name> has 3.0 stock" or "<name> stock not available", one per line,
        // so several failing products build up in the same buffer.
        if (currentStockLevel > 0.0)
            sb.append(productName + " has " + currentStockLevel + " stock");
        else
            sb.append(productName + " stock not available");
        sb.append("\n");
        return false;
    }

    /**
     * Moves one tab to the left unless the first tab is selected; the tab buttons are refreshed in
     * both cases.
     */
    private void selectPreviousTab(View view) {
        TabLayout tabLayout = (TabLayout) findViewById(in.dorsanex.siemens.R.id.tabs);
        int selected = tabLayout.getSelectedTabPosition();
        if (selected > 0) {
            selected--;
            tabLayout.getTabAt(selected).select();
        }
        updateTabButtons();
    }

    // Applies the difference between the old and new quantities to the configured entity fields
    private void applyProductEntries(DatabaseWrapper db) {
        OfflineListUpdateDao dao = OfflineListUpdateDao.getInstance(getApplicationContext());
        FormSpecDao formSpecDao = FormSpecDao.getInstance(getApplicationContext());
        List<OfflineListUpdateConfigDto> offlineUpdateConfigurationDtos = dao.getConfigurations(formUuid);
        int stockType = dao.getStockType(formUuid);
        boolean update = formSpecDao.isListUpdateDisabled(formUuid);
        // Unlike the custom-entity version, an empty configuration list is not rejected here; the
        // loop simply does nothing.
        if (offlineUpdateConfigurationDtos != null && stockType != 2 && !update) {
            EntityFieldDao contactFieldDao = EntityFieldDao.getInstance(getApplicationContext());
            // decimalFieldCount indexes previousValueMaps for detail configurations and index
            // indexes amounts for the others, both in configuration order.
            int decimalFieldCount = 0;
            int index = 0;
            for (OfflineListUpdateConfigDto config : offlineUpdateConfigurationDtos) {
                if (config.isInDetailSection()) {
                    String section = config.getEntityFieldUniqueId();
                    Long sectionSpecId = fieldIdMapper.getSectionSpecId(section);
                    int j = 0;
                    List<FormItem> list = FormItem.getSectionItems(database, sectionSpecId, false);
                    for (FormItem listItem : list) {
                        FormItem formItem = FormItem.find(database, config.getEntityFieldUniqueId(), listItem.getSectionInstanceId());
                        FormItem formItem2 = FormItem.find(database, config.getQuantityFieldUniqueId(), listItem.getSectionInstanceId());
                        if (formItem != null && formItem.hasValue()) {
                            Double previousAmount = 0.0;
                            Double newAmount;
                            if (formItem2 != null && formItem2.getLocalValue() != null) {
                                if (hasEditedExistingForm && !discardPending && config.getOperation().intValue() != 3) {
                                    // Earlier row values are keyed by row position, so an earlier
                                    // 2 and a new 7 in the same row apply 5.
                                    String previousItemAmount = previousValueMaps.get(decimalFieldCount).get(j + "").toString();
                                    newAmount = Double.parseDouble(formItem2.getLocalValue()) - Double.parseDouble(previousItemAmount);
                                } else {
                                    newAmount = Double.parseDouble(formItem2.getLocalValue());
                                }
                                // The entity's remote id is used directly here, with no local-id
                                // conversion.
                                AssignmentRecord contactFieldDto = contactFieldDao.getEntityField(Long.parseLong(formItem.getRemoteValue()), config.getTargetFieldUniqueId());
                                if (contactFieldDto != null && contactFieldDto.getValue() != null) {
                                    previousAmount = Double.parseDouble(contactFieldDto.getValue());
                                }
                                AppUtils.applyEntityFieldUpdate(db, previousAmount, newAmount, contactFieldDto, config, getApplicationContext(), localFormId);
                            }
                        }
                        // Advances for every row so row positions match the recorded earlier
                        // values.
                        j++;
                    }
                    decimalFieldCount++;
                } else {
                    Double previousUnitPrice = 0.0;
                    Double currentUnitPrice = 0.0;
                    FormItem newUnitPrice = FormItem.find(database, config.getQuantityFieldUniqueId(), null);
                    FormItem formItem = FormItem.find(database, config.getEntityFieldUniqueId(), null);

                    String entityId = null;
                    if (formItem != null) {
                        entityId = formItem.getRemoteValue();
                    }

                    if (entityId != null) {
                        // Looked up only when an entity is chosen; a missing field value leaves
                        // the current amount at 0.
                        AssignmentRecord contactFieldDto = contactFieldDao.getEntityField(Long.valueOf(Long.parseLong(entityId)), config.getTargetFieldUniqueId());

                        if (contactFieldDto != null && contactFieldDto.getValue() != null) {
                            currentUnitPrice = Double.parseDouble(contactFieldDto.getValue());
                        }
                        if (newUnitPrice != null && newUnitPrice.getLocalValue() != null) {
                            Double amountEntered;
                            if (hasEditedExistingForm && !discardPending && config.getOperation().intValue() != 3) {
                                // this.amounts is the field list of earlier totals, matched to
                                // this configuration by index.
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue()) - this.amounts.get(index).doubleValue();
                            } else {
                                amountEntered = Double.parseDouble(newUnitPrice.getLocalValue());
                            }
                            previousUnitPrice = amountEntered;
                        }
                        AppUtils.applyEntityFieldUpdate(db, currentUnitPrice, previousUnitPrice, contactFieldDto, config, getApplicationContext(), localFormId);
                    }
                    // Advances even when no entity was chosen, keeping later configurations
                    // aligned with their earlier totals.
                    index++;
                }
            }
        }
    }

    /**
     * Returns true when the form has no stock filter or no product is chosen; otherwise the result
     * comes from AppUtils.checkStockLevel. Only the first stock filter is used.
     */
    private boolean checkStockAvailable() {
        List<StockFilterDto> stockFilters = formLoader.getStockFilters(formUuid);
        if (stockFilters == null || stockFilters.size() == 0) {
            return true;
        } else {
            StockFilterDto stockFilter = stockFilters.get(0);
            if (stockFilter == null) return true;
            else {
                if (stockFilter.isInDetailSection()) {
                    // Quantities are summed per product remote id across all rows. For example,
                    // two rows for product 17 with 2 and 3 give {17: 5}.
                    HashMap<String, Double> hashMap = new HashMap<>();
                    Long detailId = fieldIdMapper.getSectionSpecId(stockFilter.getEntityFieldUniqueId());
                    List<FormItem> list = FormItem.getSectionItems(database, detailId, false);
                    for (FormItem listItem : list) {
                        FormItem formItem3 = FormItem.find(database, stockFilter.getEntityFieldUniqueId(), listItem.getSectionInstanceId());
                        FormItem formItem4 = FormItem.find(database, stockFilter.getQuantityFieldUniqueId(), listItem.getSectionInstanceId());
                        if (formItem3 != null && formItem3.hasValue()) {
                            // This is null the first time a product appears, so the row's quantity
                            // is stored as it is.
                            Double priorAmount = hashMap.get(formItem3.getRemoteValue());
                            Double newAmount = 0.0;
                            if (formItem4 != null && formItem4.getLocalValue() != null) {
                                newAmount = Double.parseDouble(formItem4.getLocalValue());
                            }
                            if (priorAmount != null) {
                                newAmount = priorAmount + newAmount;
                            }
                            hashMap.put(formItem3.getRemoteValue(), newAmount);
                        }
                    }
                    // For detail sections the per-product totals map carries the data, and -1 is
                    // passed for the single-product stock, quantity and entity arguments.
                    return AppUtils.checkStockLevel(-1.0, -1.0, -1L, stockFilter, hashMap, getApplicationContext(), formUuid);
                } else {
                    FormItem formItem = FormItem.find(database, stockFilter.getQuantityFieldUniqueId(), null);
                    FormItem formItem2 = FormItem.find(database, stockFilter.getEntityFieldUniqueId(), null);
                    String productId = null;
                    if (formItem2 != null) {
                        productId = formItem2.getRemoteValue();
                    }
                    if (productId != null) {
                        Long entityId = Long.parseLong(productId);
                        // The current stock comes from the product's stock field and the quantity
                        // from the form; either one counts as 0 when missing.
                        Double previousStockLevel = 0.0;
                        EntityFieldDao entityFieldDao = EntityFieldDao.getInstance(getApplicationContext());
                        AssignmentRecord entityFieldDto = entityFieldDao.getEntityField(entityId, stockFilter.getStockFieldUniqueId());
                        if (entityFieldDto != null && entityFieldDto.getValue() != null) {
                            previousStockLevel = Double.parseDouble(entityFieldDto.getValue());
                        }
                        Double quan = previousStockLevel;
                        Double decrement = 0.0;
                        if (formItem != null && formItem.getLocalValue() != null) {
                            decrement = Double.parseDouble(formItem.getLocalValue());
                        }
                        return AppUtils.checkStockLevel(quan, decrement, entityId, stockFilter, null, getApplicationContext(), formUuid);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs after a form is stored. The order is: workflow statuses, the sign-out record, then the
     * stock and field updates. skipUpdates suppresses the first and last steps, but the sign-out
     * step still runs.
     */
    private void onFormSaved(DatabaseWrapper db, Boolean skipUpdates) {

        if (!skipUpdates && actionSpecId2 != null && localWorkId != null) {
            WorkNextActionStore workNextActionStore = WorkNextActionStore.getInstance(context);
            // Only the actions that follow the action this form was opened for are considered.
            List<WorkActionSpec> nextWorkActions = workNextActionStore.queryNextActions(db, actionSpecId2, localWorkId, true);
            for (WorkActionSpec workActionSpec : nextWorkActions) {
                if (workActionSpec.getStatus() != null) {
                    WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(context);
                    // Only statuses 2 and 3 are copied onto the work's status history; any other
                    // status is ignored.
                    if (workActionSpec.getStatus() == 2)
                        workStatusHistoryDao.updateStatusForAction(localWorkId, workActionSpec.getActionSpecId(), 2);
                    else if (workActionSpec.getStatus() == 3)
                        workStatusHistoryDao.updateStatusForAction(localWorkId, workActionSpec.getActionSpecId(), 3);
                }
            }
        }

        // The sign-out record is marked only when the device is online, the sign-out flag is set,
        // and the saved form belongs to the configured sign-out form spec.
        if (AppUtils.isOnline(getApplicationContext())) {
            String formSpecUniqueId = preferences.getStringOr("signOutFormSpecUniqueId", "");
            Long formSpecId = formSpecDao.getFormSpecId(formSpecUniqueId);
            boolean signOutActivitiyVisibility = preferences.getBoolean("signOutActivitiyVisibility", false);
            if (signOutActivitiyVisibility && formSpecId != null && formSpecId.equals(formId)) {
                // The newest local form of that spec is linked to the record, when one exists.
                Long localFormId = formDao.getLatestFormId(formSpecId);
                // Defaults to 0 when no start-work id is stored; if no record is found for the id,
                // nothing is saved.
                Long stopWorkId = preferences.getLongOr("startWorkForId", 0L);
                StartWorkStopWorkDao startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(getApplicationContext());
                StartWorkStopWorkLocation stopWorkLocation = startWorkStopWorkDao.getById(stopWorkId);
                if (stopWorkLocation != null) {
                    stopWorkLocation.setSignedOut(Boolean.TRUE);
                    if (localFormId != null) {
                        stopWorkLocation.setLocalFormId(localFormId);
                    }
                    startWorkStopWorkDao.save(db, stopWorkLocation, null, false);
                }
            }
        }

        if (!skipUpdates) {
            // List and custom-entity updates run first, then the quantity deductions gathered
            // during the stock checks.
            applyProductEntries(db);
            applyFieldEntries(db);
            // The stock setting picks between form-level and route-level deductions, and the
            // chosen amount step is applied to both record lists.
            if (actionHelper.deductsByForm(formUuid)) {
                applyQuantityDeductions(db, deductedQuantities);
                applyFormAmounts(db, bulkRecords);
                applyFormAmounts(db, secondaryRecords);
            } else {
                applyRouteQuantityDeductions(db, deductedQuantities);
                applyAmountsByForm(db, bulkRecords);
                applyAmountsByForm(db, secondaryRecords);
            }
        }
    }

    /**
     * Returns [id, name] pairs from the group table named by the field's suffix, without
     * duplicates and sorted by name ignoring case; the result is empty when there are no rows.
     */
    private List<String[]> queryGroupNames(FieldSpec groupField) {
        List<String[]> groups = new ArrayList<String[]>();
        String idField = groupField.getGroupIdColumn(), nameField = groupField.getGroupNameColumn();
        // Column and table names come from the field spec and are joined straight into the SQL.
        Cursor cursor = database.rawQuery(
                "SELECT DISTINCT " + idField + " AS group_ids, " + nameField +
                        " AS group_names FROM groups_" + groupField.getGroupTableSuffix() +
                        " ORDER BY UPPER(group_names)", null);
        while (cursor.moveToNext())
            groups.add(new String[]{cursor.getString(0), cursor.getString(1)});
        // The cursor is closed only after every row has been copied.
        cursor.close();
        return groups;
    }

    /**
     * Checks stock for the linked stock form spec, turning database logging on for the duration
     * when logs are enabled and off again afterwards.
     */
    private boolean checkStockForForm(HashMap<Long, Double> deductedQuantities, StringBuilder sb) {
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "true");
        }
        boolean finalResult = true;
        String stockSpecId = actionHelper.getStockFormSpecId(formUuid);
        // An empty stock spec id becomes 0, which skips the check and returns true.
        Long formSpecId = TextUtils.isEmpty(stockSpecId) ? 0L : Long.parseLong(stockSpecId);
        if (formSpecId > 0L) {
            finalResult = checkStockForFormSpec(formSpecId, false, deductedQuantities, sb);
        }
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "false");
        }

        return finalResult;
    }

    /**
     * Copies values into the form fields mapped to a data source. A non-null value is written to
     * every mapped field; otherwise each field takes the response entry under its response key.
     */
    private void applyRemoteValues(FormSpecDataSource dataConfig, Integer datePositionId,
                                   JSONObject result, String value) {
        DataSourceResponseMappingDao dao = DataSourceResponseMappingDao.getInstance(getApplicationContext());
        List<DataSourceResponseMapping> responseMappings = dao.getMappings(dataConfig.getId());
        // With no mappings configured, nothing is changed.
        if (responseMappings == null)
            return;
        for (DataSourceResponseMapping mapping : responseMappings) {
            FormItem formItem;
            // Outside a section, a mapping with field type 2 is matched through the type-7 lookup
            // instead of the plain one.
            if (datePositionId == null && mapping.getFieldType() != null && mapping.getFieldType().longValue() == 2L) {
                formItem = FormItem.findByType(database, mapping.getFieldUniqueId(), datePositionId, 7);
            } else {
                formItem = FormItem.find(database, mapping.getFieldUniqueId(), datePositionId);
            }
            if (formItem == null)
                continue;
            String val = null;
            String key = mapping.getResponseKey();
            // When the response lacks the key or cannot be read, val stays null and the field is
            // cleared. A read error also shows a toast.
            if (value != null)
                val = value;
            else {
                try {
                    if (result.has(key)) {
                        key = result.getString(key);
                        val = key;
                    }
                } catch (JSONException je) {
                    Toast.makeText(AdvancedFormActivity.this, "Error reading " + key +
                            " from remote data source response.", Toast.LENGTH_LONG).show();
                }
            }

            // Local and remote values are set to the same string before saving.
            formItem.setLocalValue(val);

            formItem.setRemoteValue(val);

            formItem.save(database);
            // After the item is saved, the input helper built for it is run against this activity.
            InputHelperFactory.create(AdvancedFormActivity.this,
                    AdvancedFormActivity.this, formItem).apply();
        }
    }

    /**
     * Only two fixed form UUIDs get a product-level stock check: the first with the promotion flag
     * on, the second with it off. Any other form returns true without checking.
     */
    private boolean checkStockForProduct(HashMap<Long, Double> deductedQuantities, StringBuilder sb) {
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "true");
        }
        boolean finalResult = true;
        if (formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")) {
            finalResult = applyProductDeductions(true, deductedQuantities, sb);
        } else if (formUuid.equalsIgnoreCase("306df11d-967e-46c3-ae98-cb48a42bd307")) {
            finalResult = applyDiscountDeductions(false, deductedQuantities, sb);
        }
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.setSetting("dbLoggingEnabled", "false");
        }
        return finalResult;
    }

    /**
     * Writes one printer line. A "label|value" line becomes the label padded to a fixed width,
     * then " : ", then the value. Lines containing {Skip Line} are dropped, and a line with no "|"
     * is written as it is.
     */
    private void writePrinterLine(String line, ByteArrayOutputStream out) throws IOException {
        String printerModel = preferences.getString("printerModel");
        if (line.contains("{Skip Line}"))
            return;
        // The label column is 25 characters wide by default, and narrower for the two named
        // printer models.
        int labelWidth = 25;
        if ("Evolute".equalsIgnoreCase(printerModel)) {
            labelWidth = 19;
        } else if ("Maesteros".equalsIgnoreCase(printerModel)) {
            labelWidth = 10;
        }
        String[] tokens = line.split("\\|");
        for (int i = 0; i < tokens.length; i++)
            tokens[i] = tokens[i].trim();
        if (tokens.length == 1) {
            out.write(line.getBytes());
        } else {
            // A label longer than the column is printed on its own line, followed by a blank
            // padded column so the value still lines up.
            if (tokens[0].trim().length() > labelWidth) {
                out.write(tokens[0].getBytes());
                out.write("\n".getBytes());
                String format = "%-" + labelWidth + "s";
                out.write(String.format(Locale.US, format, "").getBytes());
            } else {
                String format = "%-" + labelWidth + "s";
                out.write(String.format(Locale.US, format, tokens[0]).getBytes());
            }
            out.write(" : ".getBytes());
            // A value like "{number},12.5" is printed as 12.50; if the text after the comma is not
            // a number, it is printed unchanged. Any tokens after the second are ignored.
            if (tokens[1].contains("{number},")) {
                String[] strArray = tokens[1].split(",");
                String stringToConvert = strArray[1];
                Double number = null;
                try {
                    number = Double.parseDouble(stringToConvert);
                } catch (NumberFormatException nfe) {
                }
                if (number != null) {
                    String format = "%" + labelWidth + ".2f";
                    // The width padding is trimmed away, so only the two-decimal number itself is
                    // written.
                    out.write(String.format(Locale.US, format, number).trim().getBytes());
                } else out.write(stringToConvert.getBytes());
            } else out.write(tokens[1].getBytes());
        }
        // Every line that is printed ends with a newline.
        out.write("\n".getBytes());
    }

    /**
     * Checks stock for every row of the two mapped sections, sending each row to
     * allocateStockForItem, and returns true only if every checked row passes. With no field
     * mappings it returns true.
     */
    private boolean checkStockForFormSpec(Long formSpecId, boolean isPromotion, HashMap<Long, Double> deductedQuantities, StringBuilder sb) {
        // keys 7-9 and 10-12 hold the entity, quantity and unit fields of two sections
        HashMap<Integer, String> ffMappings = fieldMappings.getFieldMappings(formUuid, 1);
        boolean finalResult = true;
        if (ffMappings.size() > 0) {
            // The section ids are looked up by the names held in the entity-field mappings; a
            // missing id falls back to section 0.
            Long parentId = getIdByName(ffMappings.get(7));
            Long parentId2 = getIdByName(ffMappings.get(10));
            List<FormItem> list = FormItem.getSectionItems(database, parentId == null ? 0L : parentId.longValue(), false);
            List<FormItem> list2 = FormItem.getSectionItems(database, parentId2 != null ? parentId2.longValue() : 0L, false);
            for (FormItem listItem : list) {
                FormItem formItem = FormItem.find(database, ffMappings.get(8), listItem.getSectionInstanceId());
                FormItem formItem2 = FormItem.find(database, ffMappings.get(7), listItem.getSectionInstanceId());
                FormItem formItem3 = FormItem.find(database, ffMappings.get(9), listItem.getSectionInstanceId());
                // A row is checked only when its quantity, entity and unit fields all have values;
                // other rows are skipped and do not affect the result.
                if (formItem != null && formItem.getLocalValue() != null && formItem2 != null && formItem2.getRemoteValue() != null
                        && formItem3 != null && formItem3.getRemoteValue() != null) {
                    boolean result = allocateStockForItem(formSpecId, isPromotion, formItem2.getRemoteValue(), formItem.getLocalValue(), formItem3.getRemoteValue(), deductedQuantities, sb);
                    // The allocation call runs before the AND, so every row is still processed
                    // after a failure and sb gathers a message for each failing product.
                    finalResult = finalResult && result;
                }
            }
            for (FormItem listItem : list2) {
                // entries without a visibility flag count as visible
                boolean visible = visibilityMap.containsKey("" + listItem.getLocalId())
                        ? visibilityMap.get("" + listItem.getLocalId()).booleanValue() : true;
                // Rows in the second section that are flagged as not visible are left out of the
                // check.
                if (visible) {
                    FormItem formItem = FormItem.find(database, ffMappings.get(11), listItem.getSectionInstanceId());
                    FormItem formItem2 = FormItem.find(database, ffMappings.get(10), listItem.getSectionInstanceId());
                    FormItem formItem3 = FormItem.find(database, ffMappings.get(12), listItem.getSectionInstanceId());
                    if (formItem != null && formItem.getLocalValue() != null && formItem2 != null && formItem2.getRemoteValue() != null
                            && formItem3 != null && formItem3.getRemoteValue() != null) {
                        boolean result = allocateStockForItem(formSpecId, isPromotion, formItem2.getRemoteValue(), formItem.getLocalValue(), formItem3.getRemoteValue(), deductedQuantities, sb);
                        finalResult = finalResult && result;
                    }
                }
            }
        }
        return finalResult;
    }
}
