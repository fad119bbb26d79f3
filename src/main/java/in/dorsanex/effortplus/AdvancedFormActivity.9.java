/*
 * Fills, edits and saves dynamic forms whose layout comes from locally stored form specs. Static
 * builders create the launch intents, and each one swaps the given spec id for its latest version
 * id before packing the view mode and action mode into extras. When one field changes, dependent
 * items get fresh input helpers and a refreshDefault call. Submitted item rows adjust quantity and
 * linked-value fields of entity records through AmountDao and ActionHandler, always writing
 * through the database wrapper the caller passes. After a save, handleAfterSave reads the
 * activity's flags to decide whether to reopen, chain follow-up job or work, print or finish.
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
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.ActionHandler;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.AmountDao;
import in.dorsanex.effortplus.dao.AttachmentService;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.EntityFieldStore;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.EntityFieldRecord;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormFieldCondition;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Passes itself as the FormController argument to every input and item helper it creates, so those
 * helpers call back into this activity while reading from the shared database field.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {
    public static int errorCount;
    private Handler handler;
    private Long customerId;
    private FormAction actionMode;
    private String formName;
    private ArrayList<Dialog> dialogs;
    private FormAction requestedActionMode;
    private SettingsStore preferences;
    private FormSpecDao formSpecDao;
    private FormRepository formDao;
    private AttachmentService attachmentService;
    private EntityFieldStore entityFieldStore;
    private AmountDao amountDao;
    private ActionHandler actionHandler;
    private PromotionDiscountStore productStockHelper;
    private ProgressDialog progressDialog;
    /**
     * Spec id used to look up the spec for online checks and to scope filter criteria in
     * processEntityForms; applyFormAmounts also passes it to look up the price master id.
     */
    private long formId;
    /**
     * Selects stock field specs and record-creation paths in applyAmountsByForm and is passed to
     * every stock lookup, so it must be set before either amounts method runs.
     */
    private String formUuid;
    private SQLiteDatabase database;
    private DatabaseWrapper databaseWrapper;
    private Long localFormId;
    /**
     * This flag and the three that follow are read only in handleAfterSave, where each one
     * independently triggers its own step, so several can fire after one save.
     */
    private boolean followUpJobRequested;
    private boolean createdLocally;
    private boolean dataChanged = false;
    private boolean isBusy = false;
    List<Double> amounts = new ArrayList<>();
    private boolean isSyncing = false;
    private boolean isSyncPending = false;
    /**
     * Field specs cached by key; entries are reused for as long as this activity instance lives.
     */
    HashMap<String, FieldSpec> fieldSpecCacheByKey = new HashMap<>();
    private HashMap<Integer, Long> hierarchyData;

    /**
     * Forwards download progress broadcasts to onDownloadProgress; broadcasts with any other
     * action, or without a percentage extra, are ignored.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched case-insensitively.
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    // Bundle.getLong returns 0 when the extra is absent, so a broadcast carrying
                    // only a percentage reports progress against field spec id 0.
                    long fieldSpecId = intent.getExtras().getLong("fieldSpecId");
                    int percentage = intent.getExtras().getInt("percentage");
                    onDownloadProgress(fieldSpecId, percentage);
                }
            }
        }
    }

    /**
     * The checks run in a fixed order and do not exclude each other: reopening, the follow-up job,
     * follow-up work and printing can all run for the same save before the activity finishes.
     */
    private void handleAfterSave(Boolean isSaved) {
        if (dataChanged) {
            Intent menuIntent = buildNewFormIntent(this, formId);
            startActivity(menuIntent);
        }
        if (followUpJobRequested) {
            // The form is reloaded by localFormId so the follow-up sees the saved state, not the
            // in-memory one.
            Form form = formDao.getForm(localFormId);
            openFollowUpJob(form, canSubmitForm());
        }
        if (createdLocally) {
            Form form = formDao.getForm(localFormId);
            openFollowUpWork(form, canSubmitForm());
        }
        if (isBusy) {
            printForm();
        }
        // A locally created form keeps this activity open after openFollowUpWork; every other save
        // ends it here.
        if (!createdLocally) {
            finish();
        }
        // Sync is re-enabled and the event recorded only for forms that were not created locally
        // and are not filled in FILL_ACTION_FORM mode.
        if (!createdLocally && actionMode != FormAction.FILL_ACTION_FORM) {
            SyncService.syncEnabled = true;
            AppUtils.trackEvent(getApplicationContext(), "AdvFormActAfterFormSaveSuccessfully");
        }
    }

    /**
     * Returns true only when the intent carries an action_mode extra equal to
     * FILL_WORK_REJECTION_FORM; a null intent or a missing extra gives false.
     */
    public static boolean isWorkRejectionIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        FormAction actionMode = (FormAction) intent.getSerializableExtra("action_mode");
        if (actionMode == null) {
            return false;
        } else return actionMode == FormAction.FILL_WORK_REJECTION_FORM;

    }

    /**
     * The spec id is replaced with its latest version, so an edit always opens against the newest
     * spec. The local custom entity id is added only when non-null, so a missing extra means none
     * was given.
     */
    public static Intent buildEditFormIntent(Context context,
                                             long formSpecId, FormAction actionMode, Long localCustomEntityId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        if (localCustomEntityId != null) {
            intent.putExtra("localCustomEntityId", localCustomEntityId);
        }
        return intent;
    }

    /**
     * Walks every page item and, for each one, checks the distinct selectors of its section. It
     * returns hasRecords for the first section with a selector that appears as "<selector>" in the
     * raw tags or in translatedForms. It returns false when nothing matches.
     */
    private boolean exportMatchingForm(String formTags, ByteArrayOutputStream csv, boolean appendFileName) {
        List<FormItem> formItems = FormItem.findAllPageItems(database);

        //if tag matches with other tags
        for (FormItem formItem : formItems) {
            List<String> selectors = FormItem.findDistinctSelectors(database, formItem.getSectionSpecId());
            // Each pass through the tag loop overwrites translatedForms, so only the last
            // extracted tag is kept, minus its first and last characters. For example, a tag
            // "(<qty>)" yields "<qty>".
            String translatedForms = "";
            List<String> tags = AppUtils.extractTags(formTags);
            for (String tag : tags) {
                translatedForms = tag.substring(1, tag.length() - 1);
            }
            for (String selector : selectors) {

                // A match ends the whole search, so later page items are never examined once one
                // selector matches.
                if (translatedForms.contains("<" + selector + ">") || formTags.contains("<" + selector + ">")) {
                    return hasRecords(formTags, csv, formItem.getSectionSpecId(), appendFileName);
                }
            }
        }
        return false;
    }

    /**
     * True when loadCurrentFormStatus finds a status for the current form.
     */
    private boolean hasSpecTemplate() {
        return loadCurrentFormStatus() != null;
    }

    /**
     * The action mode is fixed to FILL_FORM_FOR_ENTITIES. The entity id and entity spec id travel
     * as separate extras so the form can be prefilled from that entity.
     */
    public static Intent buildFillFromEntitiesIntent(Context context,
                                                     long formSpecId, long entityId, long entitySpecId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.FILL_FORM_FOR_ENTITIES);

        intent.putExtra("entity_spec_id_for_form_fill_from_entities", entitySpecId);
        intent.putExtra("entity_id_for_form_fill_from_entities", entityId);
        return intent;
    }

    /**
     * Offers two ways out: delete the saved draft and every row linked to it, or leave without
     * saving the edits made in this session.
     */
    private void showDiscardDraftDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(in.dorsanex.siemens.R.layout.custome_dialog_buttons, null);

        TextView textView = (TextView) linearLayout.findViewById(in.dorsanex.siemens.R.id.dialogTitle);
        textView.setText("Delete options");
        Button btnDraftDelete = (Button) linearLayout
                .findViewById(in.dorsanex.siemens.R.id.button1);
        Button btnDiscard = (Button) linearLayout.findViewById(in.dorsanex.siemens.R.id.button2);
        setButtonTextColor(btnDraftDelete);
        setButtonTextColor(btnDiscard);

        btnDraftDelete.setText(in.dorsanex.siemens.R.string.delete_draft);
        btnDiscard.setText(in.dorsanex.siemens.R.string.discard_changes);

        TextView note = (TextView) linearLayout.findViewById(in.dorsanex.siemens.R.id.dialogNote);
        note.setText(Html.fromHtml(("<font color=\"red\">Note: </font>"+"<font color=\"black\">" +getString(in.dorsanex.siemens.R.string.note_delete_drafts)+"</font>")));

        btnDraftDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is dismissed before the deletions so it is not left on screen while
                // the activity finishes.
                alertDialog.dismiss();
                // Rows keyed by localFormId are removed first: completed activity, job history,
                // work status history and attachment mappings. The work status data is refreshed
                // in between, and the form itself is deleted last.
                CompletedActivityDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteForCustomerLogged(localFormId, "Deleting because user is discarding");
                JobHistoryDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteByLocalFormId(localFormId, "Deleting because user is discarding");
                WorkStatusHistoryDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteByFormId(localFormId,"user is discarding the work");
                WorkStatusStore.getInstance(AdvancedFormActivity.this.getApplicationContext()).refreshFormData(localFormId);
                WorkAttachmentFormMappingDao.getInstance(AdvancedFormActivity.this.getApplicationContext()).deleteByFormId(localFormId,"Deleting because user is discarding the work");
                formDao.deleteForm(localFormId,"Draft form deleted");
                Toast.makeText(getApplicationContext(), "Draft deleted.", Toast.LENGTH_LONG).show();
                Intent returnIntent = new Intent();
                // RESULT_OK together with form_deleted=true tells the caller that the draft no
                // longer exists.
                returnIntent.putExtra("form_deleted", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                AppUtils.trackMenuAction("menuActionClick", "discard", "From form", getClass().getSimpleName());

                // Discarding leaves the stored draft untouched and only closes the screen with
                // RESULT_CANCELED.
                finish();
                setResult(RESULT_CANCELED);
            }
        });
        alertDialog.setView(linearLayout);
        // Touching outside the dialog does nothing, so the user must choose one of the two
        // buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Runs only for items that have direct background colour criteria. Every item whose background
     * colour depends on this item's selector gets a new input helper, and its default is
     * recomputed.
     */
    private void processChildForms(FormItem item) {
        if (!item.hasDirectBackgroundColorCriteria()) {
            return;
        }
        List<FormItem> backgroundColorItems = FormItem.findBackgroundColorItems(database, item.getSelector());
        for (FormItem backgroundColorItem : backgroundColorItems) {
            BaseInputHelper inputHelper = InputHelperFactory.createHelper(this, this,
                    backgroundColorItem);
            inputHelper.refreshDefault();
        }
    }

    private boolean shouldProceed(boolean fromSync) {
        return isEditAllowed(fromSync);
    }

    /**
     * Also carries the assigned route, activity and customer ids, plus a flag marking that the
     * form was opened from route plan activities; null ids are stored as null extras.
     */
    public static Intent buildRoutePlanFormIntent(Context context, long formSpecId, FormAction action, Long localAssignedRouteId, Long activityId, Long localCustomerId) {
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        ActivitySpecDao.getInstance(context.getApplicationContext());

        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", action);
        intent.putExtra("local_assigned_route_id", localAssignedRouteId);
        intent.putExtra("activity_id", activityId);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_from_route_plan_activities", true);

        return intent;
    }

    /**
     * One-time notice that form data is removed from the device after a successful upload.
     */
    private void showFormCleanUpDialog() {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Information");
        alertDialogBuilder
                .setMessage("Please note that Form data will be cleaned up on the mobile app after successfully uploading data to the cloud, just to save the space on mobile.");

        alertDialogBuilder.setPositiveButton("I UNDERSTAND",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The setting is stored as the string "false", so any reader must compare
                        // text, not a boolean.
                        preferences.setSetting("canShowFormCleanUpDialog",String.valueOf(false));
                        dialog.cancel();
                    }
                });

        Dialog alertDialog = alertDialogBuilder.create();
        // Outside touches are ignored, so the only way out is the acknowledge button that records
        // the setting.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Acts only on items of type 24. It fetches the filter conditions that reference this item's
     * selector within the current form spec, then refreshes the defaults of every item bound to
     * each condition's field spec.
     */
    private void processEntityForms(FormItem item) {
        if (item.getType() != 24) {
            return;
        }
        String selector = item.getSelector();
        CustomerFilterStore dao = CustomerFilterStore.getInstance(getApplicationContext());
        List<FormFieldCondition> criteriaForReference = dao.getCriteriaForReference(selector,formId);
        for (FormFieldCondition formFieldCondition : criteriaForReference) {
            List<FormItem> formItems = FormItem.findItemsByFieldSpec(database, formFieldCondition.getFieldSpecId());
            for (FormItem status : formItems) {
                BaseInputHelper inputHelper = InputHelperFactory.createHelper(this,this,status);
                inputHelper.refreshDefault();
            }
        }
    }

    /**
     * Each row in formDetails is one submitted line item. The first text is a product id, the
     * second a quantity delta, and the third and fourth are numeric keys that identify the stock
     * entity. The row's delta is added to the matching stock record's quantity field, the other
     * field is set to the product's linked value, and the record is marked processed. When no
     * stock record can be found, saveFieldValues is called with the row's index.
     */
    private void applyFormAmounts(DatabaseWrapper database, List<StringFieldsHolder> formDetails) {
        String employeeId = preferences.getString("employeeId");

        if (formDetails != null && formDetails.size() > 0) {
            String formName = productStockHelper.getProductPriceMaster(formUuid);
            Long prodPriceId = productStockHelper.getTypeExtra(formId, formName);
            // A missing price master gives 0, which is then used as the lookup id for the entity
            // field specs.
            prodPriceId = prodPriceId == null ? 0 : prodPriceId;

            HashMap<Integer, Long> entityFieldSpecIds = productStockHelper.getEntityFieldSpecs(prodPriceId, 3);

            String stockName = productStockHelper.getStockMaster(formUuid);
            // An empty stock master name gives 0. Any other value is parsed as a long, so a
            // non-numeric name throws NumberFormatException.
            Long warStockId = TextUtils.isEmpty(stockName) ? 0 : Long.parseLong(stockName);
            //stock fields
            HashMap<Integer, Long> stocksFieldSpecIds = productStockHelper.getEntityFieldSpecs(warStockId, 5);
            // Nothing is written unless both the stock and the price field spec maps are
            // non-empty.
            if (stocksFieldSpecIds.size() > 0 && entityFieldSpecIds.size() > 0) {

                long qtyFieldSpecId = stocksFieldSpecIds.get(19);
                long date_value = stocksFieldSpecIds.get(2);

                String stockMaster = productStockHelper.getProductMaster(formUuid);

                Long prodId = TextUtils.isEmpty(stockMaster) ? 0 : Long.parseLong(stockMaster);
                HashMap<Integer, Long> entityFieldSpecIds2 = productStockHelper.getEntityFieldSpecs(prodId, 2);
                for (int i = 0; i < formDetails.size(); i++) {
                    // The first lookup keys the stock record on the row's first and third texts,
                    // both parsed as longs.
                    Long stockId = amountDao.findStockEntityId(warStockId == null ? 0 : warStockId,stocksFieldSpecIds,formUuid,Long.parseLong(formDetails.get(i).getFirstText()), Long.parseLong(formDetails.get(i).getThirdText()));
                    // In parallel, the product's name is resolved from the first text and combined
                    // with the fourth text to find a product entity id. That id is used only when
                    // the direct stock lookup fails.
                    String productName = amountDao.getLocalValueOfField(entityFieldSpecIds, false, formDetails.get(i).getFirstText());
                    Long productNamePId = amountDao.findEntityIdByProductAndUom(entityFieldSpecIds, formUuid, productName, formDetails.get(i).getFourthText());
                    if (stockId != null) {
                        EntityFieldRecord quantityField = amountDao.getEntityField(stockId, qtyFieldSpecId);
                        EntityFieldRecord dateField = amountDao.getEntityField(stockId, date_value);
                        if (quantityField != null) {
                            // The delta is added to the stored quantity and the result kept to two
                            // decimals. For example, a stored "10.5" plus a row value of "2" saves
                            // "12.50".
                            quantityField.setValue(String.format("%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(formDetails.get(i).getSecondText())));
                            String prodPrice = amountDao.getLinkedRemoteValue(entityFieldSpecIds2, entityFieldSpecIds, false, formDetails.get(i).getFirstText());
                            if (dateField != null) {
                                // A missing linked value is saved as an empty string rather than
                                // left unchanged.
                                dateField.setValue(prodPrice == null ? "" : prodPrice);
                                amountDao.saveEntityFieldWith(dateField, database);
                            }
                            amountDao.saveEntityFieldWith(quantityField, database);
                            EntityRecord stockRecord = actionHandler.findEntityRecord(database, stockId);
                            if (stockRecord != null) {
                                // Marking the record processed and saving it through the same
                                // wrapper keeps it in step with the field writes above.
                                stockRecord.setProcessed(Boolean.TRUE);
                                actionHandler.saveRecord(stockRecord, database, null);
                            }
                        }
                    } else if (productNamePId != null) {
                        // The fallback looks up a stock record by product entity id and the fourth
                        // text; the same lookup runs a second time to get the id.
                        if (amountDao.findStockEntityId(warStockId == null ? 0 : warStockId,stocksFieldSpecIds,formUuid,productNamePId, Long.parseLong(formDetails.get(i).getFourthText()))!=null) {
                            Long entityId = amountDao.findStockEntityId(warStockId == null ? 0 : warStockId,stocksFieldSpecIds,formUuid, productNamePId, Long.parseLong(formDetails.get(i).getFourthText()));
                            EntityFieldRecord quantityField = amountDao.getEntityField(entityId, qtyFieldSpecId);
                            EntityFieldRecord dateField = amountDao.getEntityField(entityId, date_value);
                            if (quantityField != null) {
                                quantityField.setValue(String.format("%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(formDetails.get(i).getSecondText())));
                                String prodPrice = amountDao.getLinkedRemoteValue(entityFieldSpecIds2, entityFieldSpecIds, false, String.valueOf(productNamePId));
                                if (dateField != null) {
                                    dateField.setValue(prodPrice == null ? "" : prodPrice);
                                    amountDao.saveEntityFieldWith(dateField, database);
                                }
                                amountDao.saveEntityFieldWith(quantityField, database);
                                EntityRecord stockRecord = actionHandler.findEntityRecordById(entityId);
                                if (stockRecord != null) {
                                    stockRecord.setProcessed(Boolean.TRUE);
                                    actionHandler.saveRecord(stockRecord, database, null);
                                }
                            }
                        } else {
                            // No existing stock record matches this row, so saveFieldValues
                            // handles row i.
                            saveFieldValues(warStockId, stocksFieldSpecIds, entityFieldSpecIds, formUuid, formDetails, employeeId, i, database, entityFieldSpecIds2);
                        }
                    } else {
                        saveFieldValues(warStockId, stocksFieldSpecIds, entityFieldSpecIds, formUuid, formDetails, employeeId, i, database, entityFieldSpecIds2);
                    }
                }
            }
        }
    }

    /**
     * For each item on the given item's page, builds an item helper against the layout. Helpers
     * that are already attached are released, and the rest are added to the container.
     */
    private void addFormFieldViews(FormItem formItem, LinearLayout linearLayout) {
        List<FormItem> pageItems = FormItem.findPageItems(database, formItem.getPageId());
        for (FormItem item : pageItems) {
            FormField formField = ItemHelperFactory.createItemHelper(this,this,linearLayout,item);
            if (formField.isAttached()) {
                formField.release();
            } else {
                formField.addToContainer();
                // On API levels below 11 the root view is also added to the layout for every item
                // that gets attached.
                if (Build.VERSION.SDK_INT < 11) {
                    linearLayout.addView(getRootView());
                }
            }
        }
    }

    /**
     * Builds a request for a data-source-backed field and either runs RemoteFieldsTask or applies
     * values straight away with applyRemoteValues.
     */
    private void sendFormRequest(FormSpecDataSource dataSource,
                                 Integer numericFieldType, FormItem item) {
        String uri = buildFormUri(dataSource, numericFieldType);

        // A data source that yields no uri ends the call without sending anything.
        if (uri == null) {
            return;
        }

        i.a0.a_2 builder = new i.a0.a_2();
        builder.j(uri);

        // If fillFieldValues reports failure, the request is dropped and no values are applied.
        boolean success = fillFieldValues(dataSource, numericFieldType, builder);
        if (!success) {
            return;
        }

        // For online-enabled specs, the task runs only when the field has no NA-style value and a
        // network is available. Otherwise values are applied straight away with a null response
        // and "NO" when the NA check was true, "YES" when it was false.
        if (formSpecDao.getFormSpecById(formId).isOnlineEnabled()) {
            boolean isValueNA = attachmentService.hasFieldWithValue(item.getFieldSpecUniqueId(), item.getType(), item.getDisplayValue());
            if (!isValueNA && AppUtils.isNetworkAvailable(getApplicationContext())) {
                new RemoteFieldsTask(dataSource, numericFieldType, builder.b()).execute();
            } else {
                applyRemoteValues(dataSource, numericFieldType, null, isValueNA ? "NO" : "YES");
            }
        } else {
            // Specs that are not online-enabled always start the task, with no network check.
            new RemoteFieldsTask(dataSource, numericFieldType, builder.b()).execute();
        }
    }

    /**
     * Works like applyFormAmounts, except the quantity and value field spec ids come from
     * EffortProvider constants instead of the entity field spec maps. hasWH picks which flag is
     * sent to the product name and linked value lookups.
     */
    private void applyAmountsByForm(DatabaseWrapper wrapper, List<StringFieldsHolder> recordDtos) {
        // the warehouse form uses its own stock field specs
        long qtyFieldSpecId = EffortProvider.StockFieldSpecs.quantityFieldSpecId;
        long dateFieldSpecId = EffortProvider.StockFieldSpecs.valueFieldSpecId;
        boolean hasWH = false;
        // Only this uuid switches to the warehouse field spec ids and sets hasWH.
        if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
            qtyFieldSpecId = EffortProvider.StockFieldSpecs.warehouseQuantityFieldSpecId;
            dateFieldSpecId = EffortProvider.StockFieldSpecs.warehouseValueFieldSpecId;
            hasWH = true;
        }
        String employeeId = preferences.getString("employeeId");

        if (recordDtos != null && recordDtos.size() > 0) {
            // Each row's texts are read as in applyFormAmounts: first is a product id, second a
            // quantity delta, third and fourth the numeric keys for the stock record.
            for (int i = 0; i < recordDtos.size(); i++) {
                // The warehouse and non-warehouse branches are the same except for the boolean
                // passed to getFieldValueForEntity and getLinkedRemoteValueByFlag.
                if (hasWH) {
                    Long stockId = amountDao.findStockEntityIdByEmployee(formUuid, Long.parseLong(recordDtos.get(i).getFirstText()), Long.parseLong(recordDtos.get(i).getThirdText()));
                    String productName = amountDao.getFieldValueForEntity(true, recordDtos.get(i).getFirstText());
                    Long productNamePId = amountDao.findEntityIdByFieldPair(formUuid, productName, recordDtos.get(i).getFourthText());
                    if (stockId != null) {
                        EntityFieldRecord quantityField = amountDao.getEntityField(stockId, qtyFieldSpecId);
                        EntityFieldRecord dateField = amountDao.getEntityField(stockId, dateFieldSpecId);
                        if (quantityField != null) {
                            // The row's quantity is added to the stored value, which is then kept
                            // to two decimals. For example, "4" plus "1.25" becomes "5.25".
                            quantityField.setValue(String.format("%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                            String prodPrice = amountDao.getLinkedRemoteValueByFlag(true, recordDtos.get(i).getFirstText());
                            if (dateField != null) {
                                dateField.setValue(prodPrice == null ? "" : prodPrice);
                                amountDao.saveEntityFieldWith(dateField, wrapper);
                            }
                            amountDao.saveEntityFieldWith(quantityField, wrapper);
                            EntityRecord stockRecord = actionHandler.findEntityRecord(wrapper, stockId);
                            if (stockRecord != null) {
                                stockRecord.setProcessed(Boolean.TRUE);
                                actionHandler.saveRecord(stockRecord, wrapper, null);
                            }
                        }
                    } else if (productNamePId != null) {
                        // When no stock record matches the first and third texts, a second lookup
                        // uses the product entity found by name together with the fourth text.
                        if (amountDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText())) != null) {
                            Long entityId = amountDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText()));
                            EntityFieldRecord quantityField = amountDao.getEntityField(entityId, qtyFieldSpecId);
                            EntityFieldRecord dateField = amountDao.getEntityField(entityId, dateFieldSpecId);
                            if (quantityField != null) {
                                quantityField.setValue(String.format("%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                                String prodPrice = amountDao.getLinkedRemoteValueByFlag(true, String.valueOf(productNamePId));
                                if (dateField != null) {
                                    dateField.setValue(prodPrice == null ? "" : prodPrice);
                                    amountDao.saveEntityFieldWith(dateField, wrapper);
                                }
                                amountDao.saveEntityFieldWith(quantityField, wrapper);
                                EntityRecord stockRecord = actionHandler.findEntityRecordById(entityId);
                                if (stockRecord != null) {
                                    stockRecord.setProcessed(Boolean.TRUE);
                                    actionHandler.saveRecord(stockRecord, wrapper, null);
                                }
                            }
                        } else {
                            // When no stock record exists, a new one is created only for the two
                            // uuids checked here. For any other form, the row is skipped without
                            // an error.
                            if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                                saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                            } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                                saveWarehouseFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                            }
                        }
                    } else {
                        if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                            saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                        } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                            saveWarehouseFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                        }
                    }
                } else {
                    // The non-warehouse path keeps the default stock field spec ids and passes
                    // false to the name and linked value lookups.
                    Long stockId = amountDao.findStockEntityIdByEmployee(formUuid, Long.parseLong(recordDtos.get(i).getFirstText()), Long.parseLong(recordDtos.get(i).getThirdText()));
                    String productName = amountDao.getFieldValueForEntity(false, recordDtos.get(i).getFirstText());
                    Long productNamePId = amountDao.findEntityIdByFieldPair(formUuid, productName, recordDtos.get(i).getFourthText());
                    if (stockId != null) {
                        EntityFieldRecord quantityField = amountDao.getEntityField(stockId, qtyFieldSpecId);
                        EntityFieldRecord dateField = amountDao.getEntityField(stockId, dateFieldSpecId);
                        if (quantityField != null) {
                            // A quantity delta that cannot be parsed throws NumberFormatException,
                            // which ends the loop and leaves the remaining rows unprocessed.
                            quantityField.setValue(String.format("%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                            String prodPrice = amountDao.getLinkedRemoteValueByFlag(false, recordDtos.get(i).getFirstText());
                            if (dateField != null) {
                                dateField.setValue(prodPrice == null ? "" : prodPrice);
                                amountDao.saveEntityFieldWith(dateField, wrapper);
                            }
                            amountDao.saveEntityFieldWith(quantityField, wrapper);
                            EntityRecord stockRecord = actionHandler.findEntityRecord(wrapper, stockId);
                            if (stockRecord != null) {
                                stockRecord.setProcessed(Boolean.TRUE);
                                actionHandler.saveRecord(stockRecord, wrapper, null);
                            }
                        }
                    } else if (productNamePId != null) {
                        if (amountDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText())) != null) {
                            Long entityId = amountDao.findStockEntityIdByEmployee(formUuid, productNamePId, Long.parseLong(recordDtos.get(i).getFourthText()));
                            EntityFieldRecord quantityField = amountDao.getEntityField(entityId, qtyFieldSpecId);
                            EntityFieldRecord dateField = amountDao.getEntityField(entityId, dateFieldSpecId);
                            if (quantityField != null) {
                                quantityField.setValue(String.format("%.2f", Double.valueOf(quantityField.getValue()) + Double.valueOf(recordDtos.get(i).getSecondText())));
                                String prodPrice = amountDao.getLinkedRemoteValueByFlag(false, String.valueOf(productNamePId));
                                if (dateField != null) {
                                    dateField.setValue(prodPrice == null ? "" : prodPrice);
                                    amountDao.saveEntityFieldWith(dateField, wrapper);
                                }
                                amountDao.saveEntityFieldWith(quantityField, wrapper);
                                EntityRecord stockRecord = actionHandler.findEntityRecordById(entityId);
                                if (stockRecord != null) {
                                    stockRecord.setProcessed(Boolean.TRUE);
                                    actionHandler.saveRecord(stockRecord, wrapper, null);
                                }
                            }
                        } else {
                            // This fallback is identical to the warehouse branch, so record
                            // creation depends only on formUuid and not on hasWH.
                            if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                                saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                            } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                                saveWarehouseFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                            }
                        }
                    } else {
                        if (formUuid.equals("e2e67f58-bdcf-4eb5-8d14-6edc3ca91a0d")) {
                            saveFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                        } else if (formUuid.equals("06bf87f5-8366-4d42-ab3a-dbdbae0d0000")) {
                            saveWarehouseFieldRecords(formUuid, recordDtos, employeeId, i, wrapper);
                        }
                    }
                }

            }
        }
    }

    /**
     * Carries a job state id and the Job itself as "stage_job", so the form opens for that job
     * stage with the given view mode.
     */
    public static Intent buildJobStateIntent(Context context, long formSpecId, ViewMode mode, FormAction actionMode, int jobState, Job job, Long localCustomerId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobState);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("stage_job", job);

        return intent;
    }

    /**
     * Also carries the temporary-job and forced flags plus the current localFormId, which may be
     * null when no form has been saved yet.
     */
    public static Intent buildTemporaryJobIntent(Context context, long formSpecId, ViewMode mode, FormAction actionMode, int jobState, Job job, boolean isTemporary, Long localCustomerId, boolean isForced, Long currentFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        long latestVersionId = formSpecDao.getLatestVersionId(formSpecId);
        intent.putExtra("formSpecId", latestVersionId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobState);
        intent.putExtra("stage_job", job);
        intent.putExtra("is_temporary_job", isTemporary);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_forced", isForced);
        intent.putExtra("localFormId", currentFormId);
        return intent;
    }

    /**
     * Shows a loading dialog, then posts finishEditing and the dialog dismissal 50 ms later.
     * Posting instead of running inline lets the dialog be shown before the work starts.
     */
    private void reloadFormAfterDelay() {
        showProgressDialog(getString(in.dorsanex.siemens.R.string.loading));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishEditing();
                dismissDialog();
            }
        }, 50);
    }

    /**
     * Finds the computed items in the same section instance that relate to the changed item,
     * clears them and refreshes their defaults. It returns only those whose formula names the
     * item's selector directly.
     */
    private List<FormItem> collectRelatedForms(FormItem item) {
        List<FormItem> computedItems = FormItem.findComputedItems(database,
                item.getSectionInstanceId(),
                item.getSelector());
        List<FormItem> relatedItems = new ArrayList<>();

        for (FormItem computedItem : computedItems) {
            // A computed item whose remote value passes isValidValue is cleared and refreshed
            // before its formula is checked, so it can be refreshed again below.
            if (computedItem.getRemoteValue() != null && isValidValue(formUuid, computedItem.getRemoteValue())) {
                computedItem.clearValuesAndSave(database);
                BaseInputHelper inputHelper2 = InputHelperFactory.createHelper(this, this, computedItem);
                inputHelper2.refreshDefault();
            }
            Set<String> fieldsUsedInFormula = computedItem.getFieldsUsedInFormula(this);
            // Items with no formula fields have already had the remote value check above and need
            // nothing more.
            if (fieldsUsedInFormula == null) {
                continue;
            }
            for (String fieldSelector : fieldsUsedInFormula) {
                // Everything from the first underscore on is dropped before comparing. For
                // example, "qty_2" is compared as "qty".
                if (fieldSelector.contains("_")) {
                    fieldSelector = fieldSelector.split("_")[0];
                }
                // Because suffixes are stripped, a formula using both "qty_1" and "qty_2" adds the
                // same item to the result twice.
                if (fieldSelector.equals(item.getSelector())) {
                    computedItem.clearValuesAndSave(database);
                    BaseInputHelper inputHelper2 = InputHelperFactory.createHelper(this, this, computedItem);
                    relatedItems.add(computedItem);
                    inputHelper2.refreshDefault();
                } else if (fieldSelector.equals(resolveFormSelector(formUuid))) {
                    if (computedItem.isComputed() || (computedItem.isDefaultField() && hasPendingChanges(computedItem))) {
                        computedItem.clearValuesAndSave(database);
                    }
                    BaseInputHelper inputHelper2 = InputHelperFactory.createHelper(this, this, computedItem);
                    inputHelper2.refreshDefault();
                }
            }
        }
        // Only the items that depend directly on the changed item are returned; items refreshed
        // for other reasons are left out.
        return relatedItems;
    }
}
