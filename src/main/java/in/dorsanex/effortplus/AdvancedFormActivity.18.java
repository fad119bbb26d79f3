/*
 * Hosts a dynamic form screen and acts as the controller its field helpers call back into. It
 * keeps several caches (field specs, field values, translations, section specs).
 * refreshFieldGroups, collectGroupIds and the two item-creation methods all read and rewrite
 * FormItem rows in the shared database and the matching views under formContainer, so each step
 * deletes stale rows and views before adding new ones. Approvals are written to the workflow
 * status store and left for sync. FormSubmitTask posts the form JSON off the main thread, then
 * either marks the save as failed and reloads, or returns the saved ids to the caller and runs
 * handleAfterSave.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.LocalizeFormFieldDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormInfo;
import in.dorsanex.effortplus.model.OptionItem;
import in.dorsanex.effortplus.model.OptionSource;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.WorkFlowStatus;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the FormController to every helper built by ItemHelperFactory.createItemHelper,
 * so the getters below are what those helpers see.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController,TabLayout.c_2,WorkSyncListener {

    private Long localAssignedRouteId;
    private Long localWorkId;
    private Long activityId;
    private Integer jobStateId;
    private FormInfo formInfo;
    private Context context;
    private Long draftFormId;
    private Long actionSpecId;
    private boolean isDraft;
    /**
     * Sent back as the "action_mode" extra. In check-in mode actionMode2 is put under the same key
     * afterwards and replaces this value in the result intent.
     */
    private FormController.FormAction actionMode;
    private LinearLayout formContainer;
    private LinearLayout footerLayout;
    private String checkInReason;
    private Boolean isForceCheckIn;
    private Location location;
    private String action;
    private ArrayList<Dialog> dialogs;
    private FormController.FormAction actionMode2;
    private DownloadReceiver downloadReceiver;
    private Long checkInFormSpecId;
    /**
     * Keyed by field id and key joined with an underscore, as built in getFieldValue.
     */
    private ConcurrentHashMap<String, Object> valueCache;
    /**
     * Emptied by notifyDataChanged, so entries are reloaded after any data change.
     */
    private ConcurrentHashMap<Long, SectionSpec> sectionSpecCache;
    private FormRepository formDao;
    /**
     * Keyed by local entity id. Left null until it is filled, and getEntity then returns null for
     * every id.
     */
    private ConcurrentHashMap<Long, FieldSpec> fieldCache;
    private SectionFieldStore sectionFieldStore;
    private ActivitySpecDao appStateStore;
    private int activeTabIndex;
    private Double amount;
    private SectionSpecDao sectionSpecDao;
    private OfflineListUpdateDao offlineListUpdateDao;
    private EntityRecord checkInEntity;
    private PromotionDiscountStore actionHelper;
    private LocalizeFormFieldDao localizeFormFieldDao;
    private ProgressDialog progressDialog;
    private FormController.FieldOptions approvalOptions;
    private long formId;
    private String formUuid;
    private SQLiteDatabase database;
    private FieldManager fieldManager;
    private Long localFormId;
    private boolean createdLocally;
    private boolean isBusy = false;
    private boolean hasEditedExistingForm = false;
    private boolean isSyncing = false;
    /**
     * Set only by FormSubmitTask when a submit does not succeed.
     */
    private boolean hasSaveFailed = false;
    List<Double> amounts = new ArrayList<>();
    private boolean dataChanged = false;
    private boolean isFormLocked = false;
    private boolean primaryAmountFormat = false;
    /**
     * Memo for translate. Because it is checked with containsKey, a null lookup result is stored
     * too and is not queried again.
     */
    HashMap<String, String> defaultsByKey = new HashMap<>();
    /**
     * Outer key is a FormItem view id; read by getFormFieldMap.
     */
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> fieldMapByGroup;
    private HashMap<Integer, Long> childFormIds;


    /**
     * Closes the sync wait dialog when the SYNC_DONE broadcast arrives while it is showing. The
     * field is then nulled, so later broadcasts find nothing to close. Any exception thrown here
     * is caught and ignored, so a late broadcast cannot stop the activity.
     */
    class SyncDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && syncWaitDialog != null
                        && syncWaitDialog.isShowing()) {
                    syncWaitDialog.dismiss();
                    syncWaitDialog = null;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Passes download progress for one field to onDownloadProgress.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // The action is compared without regard to case, and a broadcast is used only when it
            // has a "percentage" extra. The field spec id is read as a long and the percentage as
            // an int.
            if(arg1.getAction().equalsIgnoreCase("download_progress")){
                if(arg1.hasExtra("percentage")){

                    onDownloadProgress(arg1.getExtras().getLong("fieldSpecId"), arg1.getExtras().getInt("percentage"));
                }
            }

        }
    }

    /**
     * Returns the distinct group ids for the group values chosen in each instance of the section.
     * The result is empty when no form is stored locally yet or no instance has a value.
     */
    public List<String> collectGroupIds(SectionSpec sectionSpec) {

        List<String> groupIds = new ArrayList<>();
        if (this.localFormId == null) return groupIds;

        String groupColumn = sectionSpec.getGroupIdExpression();
        // Finds the section's type-14 field whose type extra matches the section's auto-create
        // type extra; its answer in each instance holds a row id of that section's groups table.
        long groupField = SectionFieldDao.getInstance(getApplicationContext())
                .getFieldSpecIdByTypeExtra(sectionSpec.getSectionSpecId(),
                        14, sectionSpec.getAutoCreateFieldTypeExtra());

        SectionFieldStore repository = SectionFieldStore.getInstance(getApplicationContext());
        List<Integer> instances = repository.getInstanceIds(this.localFormId, sectionSpec.getSectionSpecId());
        List<String> groupValues = new ArrayList<>();

        // Blank or missing answers are skipped. For example, instances 1, 2 and 3 answering "7",
        // "" and "9" give the arguments {"7","9"}.
        for (Integer instance : instances) {
            int i = instance;
            Answer value = repository.findFieldBySpecAndInstance(localFormId, groupField, i);
            if (value != null && !TextUtils.isEmpty(value.getValue())) {
                groupValues.add(value.getValue());
            }
        }

        // With no values the query is skipped and the empty list is returned. Otherwise the
        // example gives "?,?" as placeholders, one bound argument each.
        if (groupValues.size() > 0) {
            // values are bound as query arguments, one placeholder each
            String placeholders = TextUtils.join(",", Collections.nCopies(groupValues.size(), "?"));
            // The table name is groups_ followed by the section spec id, and the column expression
            // comes from the section spec, so both must match the schema of that table.
            String query = "SELECT DISTINCT " + groupColumn + " AS group_ids FROM groups_" + sectionSpec.getSectionSpecId()
                    + " WHERE _id IN (" + placeholders + ")";
            Cursor cursor = this.database.rawQuery(query, groupValues.toArray(new String[0]));
            while (cursor.moveToNext()) {
                groupIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        return groupIds;
    }

    /**
     * Brings auto-created section groups in line with the entities now matched by each section's
     * picker. Only sections set to auto-create instances with device selection type 1 are touched.
     * Stale header rows and views are removed, then missing headers and groups are added.
     */
    public void refreshFieldGroups() {

        List<FormItem> pageItems = FormItem.findAllPageItems(this.database);
        for (FormItem item : pageItems) {
            SectionSpec sectionSpec = item.getSectionSpec(this);

            if (sectionSpec.isAutoCreateSectionInstance() && sectionSpec.getSelectionTypeInDevice().intValue() == 1) {
                FormItem groupFormItem = new FormItem();
                groupFormItem.setSectionSpecId(item.getSectionSpecId());

                // One new instance id is shared by all headers created for this section in this
                // pass.
                long instanceId = insertRecord(sectionSpec);
                long groupFieldSpecId = getRecordId(sectionSpec);
                groupFormItem.setFieldSpecId(groupFieldSpecId);
                groupFormItem.setType(14);

                // Builds a type-14 FormItem that exists only in memory, so the picker matching
                // logic can be asked which entity ids qualify now.
                List<Long> groupIds = EntityPickerField.findMatchingEntityIds(this, groupFormItem);
                // Sections grouped by category get header items read from groups_<id>, with names
                // sorted without regard to case. Other sections only get appended groups.
                if (sectionSpec.hasGroupByCategories()) {
                    String groupIdColumn = sectionSpec.getGroupIdExpression();
                    String groupNameColumn = sectionSpec.getGroupNameExpression();

                    String query = "SELECT DISTINCT " + groupIdColumn + " AS group_ids, " +
                            groupNameColumn + " AS group_names FROM groups_" + sectionSpec.getSectionSpecId() +
                            " WHERE _id IN (" + TextUtils.join(",", groupIds) + ") ORDER BY UPPER(group_names)";
                    Cursor cursor = this.database.rawQuery(query, null);

                    List<String> groupIdList = new ArrayList<>();
                    List<String> groupNameList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        groupIdList.add(cursor.getString(0));
                        groupNameList.add(cursor.getString(1));
                    }
                    cursor.close();

                    // Each header whose group id is gone from the query result loses its database
                    // rows and its view. Both are needed, or the screen and the stored form would
                    // drift apart.
                    List<FormItem> headerItems = FormItem.findGroupHeaderItems(this.database, item.getSectionSpecId());
                    for (FormItem headerItem : headerItems) {
                        if (!groupIdList.contains(headerItem.getSectionGroupIds())) {
                            FormItem.deleteItemsByView(this.database, headerItem.getViewId());
                            View headerView = this.formContainer.findViewById(headerItem.getViewId());
                            ((LinearLayout) headerView.getParent()).removeView(headerView);
                        }
                    }

                    if (!sectionSpec.isManualSelection()) {
                        // Headers are read again after the deletions, so removed headers are not
                        // counted as existing when missing ones are created.
                        List<FormItem> existingHeaders = FormItem.findGroupHeaderItems(this.database, item.getSectionSpecId());

                        for (int i = 0; i < groupIdList.size(); i++) {
                            boolean headerExists = false;
                            for (FormItem existingHeader : existingHeaders) {
                                if (TextUtils.equals(existingHeader.getSectionGroupIds(), groupIdList.get(i))) {
                                    headerExists = true;
                                    break;
                                }
                            }
                            if (!headerExists) {
                                FormItem.createGroupFormItem(this, sectionSpec, groupNameList.get(i),
                                        groupIdList.get(i), instanceId, groupFieldSpecId, false);
                            }
                        }
                    }

                    // Drops the views of entities that are no longer in groupIds.
                    removeUnlistedViews(item, groupIds);

                    if (!sectionSpec.isManualSelection()) {
                        for (int i = 0; i < groupIds.size(); i++) {
                            long groupId = groupIds.get(i);
                            // A group is appended only when the section holds no local value for
                            // that entity, so running this again does not add duplicates. Each
                            // appended group gets its own instance from insertRecord.
                            if (!FormItem.hasLocalValueInSection(this.database, item.getSectionSpecId(), groupId)) {
                                // Looks up the group id string by the same index i as the entity
                                // id.
                                String groupIdString = groupIdList.get(i);
                                FormItem.addSectionGroupAppended(this, item.getSectionSpecId(), insertRecord(sectionSpec), groupId,
                                        groupIdString, FormItem.findGroupViewIdBySection(this.database, item.getSectionSpecId(), groupIdString),
                                        groupFieldSpecId);
                            }
                        }
                    }
                } else if (groupIds != null) {
                    // In this branch groups are appended without a group id string or a header
                    // view id.
                    removeUnlistedViews(item, groupIds);

                    if (!sectionSpec.isManualSelection() && groupIds != null && groupIds.size() > 0) {
                        for (int i = 0; i < groupIds.size(); i++) {
                            long groupId = groupIds.get(i);

                            if (!FormItem.hasLocalValueInSection(this.database, item.getSectionSpecId(), groupId)) {
                                FormItem.addSectionGroupAppended(this, item.getSectionSpecId(), insertRecord(sectionSpec), groupId,
                                        null, null, groupFieldSpecId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The parent reported to field helpers is the local work id.
     */
    @Override
    public Long getParentId() {
        return localWorkId;
    }

    /**
     * The fieldData argument is not read. The result comes only from fieldMapByGroup for the
     * item's view id, and is null when there is no entry.
     */
    public HashMap<Integer, HashMap<String, String>> getFormFieldMap(FormItem formItem, final HashMap<Integer, HashMap<String, String>> fieldData) {

        return fieldMapByGroup.get(formItem.getViewId());
    }

    @Override
    public FieldSpec getEntity(long localEntityId) {
        return fieldCache == null ? null : fieldCache.get(localEntityId);
    }

    /**
     * Looks each key up once through SectionFieldDao.getSelectorByUniqueId and answers later calls
     * from defaultsByKey.
     */
    @Override
    public String translate(String key) {
        if (!defaultsByKey.containsKey(key)) {
            SectionFieldDao dao = SectionFieldDao.getInstance(getApplicationContext());
            defaultsByKey.put(key, dao.getSelectorByUniqueId(key));
        }
        return defaultsByKey.get(key);
    }

    @Override
    public Long getLastId() {
        return draftFormId;
    }

    /**
     * Builds a new full-width separator view each call, with its height taken from the
     * field_separator_height dimension.
     */
    @Override
    public View getRootView(){

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.field_separator_height));
        View view = new View(this);
        view.setBackgroundResource(R.color.separatorBackground);
        view.setLayoutParams(layoutParams);
        return view;

    }
    /**
     * Returns the expand icon. getHighlightDrawable below returns the matching collapse icon.
     */
    @Override
    public Drawable getSelectedDrawable(){

        return getResources().getDrawable(R.drawable.ic_navigation_expand_inverse);

    }@Override
    public Drawable getHighlightDrawable(){

        return getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse);

    }

    /**
     * Replaces the items of a supplementary section with one item per entity id. It also fills
     * each new picker item as if the user had chosen that entity.
     */
    public void createSupplementaryItems(Long instanceId, List<Long> entityIds, HashMap<Integer, String> fieldValues) {

        String masterUuid = actionHelper.getSupplementaryMaster(formUuid);

        Long fallbackId = 0L;
        // Without a type extra for the supplementary master nothing is changed.
        Long targetId = actionHelper.getTypeExtra(formId, masterUuid);
        if(targetId == null) return;
        String entityPickerField;
        // With field values, the picker field name is read from key 4. With none, the target id
        // becomes 0 and the picker field name is empty.
        if(fieldValues.size() > 0 && targetId != null){
            entityPickerField = fieldValues.get(4);
        } else {
            targetId = fallbackId;
            entityPickerField = "";
        }
        SQLiteDatabase sQLiteDatabase = this.database;
        FormItem pageItem = FormItem.findItemByViewId(sQLiteDatabase, FormItem.findPageViewId(sQLiteDatabase, instanceId));
        // Items already in the picker's section are removed first, so a second run replaces the
        // items instead of adding to them.
        List<FormItem> childItems = FormItem.findPageItemsInSection(this.database, getIdByName(entityPickerField));

        //delete page items previously added
        for(FormItem item : childItems){
            removeChildFields(item);
        }

        // Adds one section group per entity. The page item is saved again each time as an
        // expanded, computed type-14 item with no error.
        for (int index = 0; index < entityIds.size(); index++) {
            FormItem.addSectionGroupAppended(this, pageItem.getSectionSpecId(), targetId, null, null, null, null);
            pageItem.setType(14);
            pageItem.setExpanded(true);
            pageItem.setComputed(Boolean.TRUE);
            pageItem.setError(null);
            pageItem.saveItem(this.database);
        }

        // The view ids of the section group items are joined into a list such as "12,15,20" and
        // used to narrow findInstanceItems.
        List<Integer> viewIds = new ArrayList<>();
        List<FormItem> sectionGroups = FormItem.findSectionGroupItems(this.database, instanceId, true);

        for (FormItem item : sectionGroups) {
            viewIds.add(Integer.valueOf(item.getViewId()));
        }
        String viewIdsString = "";
        if (viewIds.size() > 0) {
            viewIdsString = TextUtils.join(",", viewIds);
        }
        List<FormItem> _formItems = FormItem.findInstanceItems(this.database, instanceId, entityPickerField, viewIdsString);
        // Items are matched to entity ids by position: item 0 gets entity 0, and so on.
        for (int index = 0; index < _formItems.size(); index++) {
            //to add auto picked suppFormItem
            FormItem formItem = _formItems.get(index);
            FormField fieldItem = ItemHelperFactory.createItemHelper(this, this, formContainer, formItem);
            Intent data = new Intent();
            // The result intent is marked with disableSupplementaryItem so that setting the entity
            // does not create supplementary items again. It is then passed to the helper's
            // onActivityResult with RESULT_OK, as a real pick would be.
            data.putExtra("disableSupplementaryItem", true);
            data.putExtra("localEntityId", entityIds.get(index));
            fieldItem.onActivityResult(formItem.getViewId(), Activity.RESULT_OK, data);


        }
        clearFields();
    }


    @Override
    public Object getFieldValue(long fieldId, String key) {
        // For example, field 12 with key "max" is read from "12_max". The result is null when the
        // cache is not built or the entry is absent.
        return valueCache == null ? null : valueCache.get(String.format("%d_%s", fieldId, key));
    }

    @Override
    public boolean isReadOnly() {
        // Reports read-only exactly when the form is open as a draft.
        return isDraft;
    }

    /**
     * Does the same replace-and-fill steps as createSupplementaryItems, but the picker field and
     * target id are picked by the form's uuid instead of being looked up.
     */
    public void createFieldItems(Long instanceId, List<Long> entityIds) {
        String entityPickerField = "62fc7cbe-b347-4c15-9ea8-45b0879e74c5";
        Long targetId = EffortProvider.Columns.CONTENT;
        // For the first uuid both defaults are kept, and for the second only the picker field
        // changes. For the third only the target id becomes DATA2, and for any other form the
        // picker field is cleared.
        if(!this.formUuid.equals("306df11d-967e-46c3-ae98-cb48a42bd307")){
            if(this.formUuid.equals("a3334edd-1884-4601-be10-43c232e3ceff")){
                entityPickerField = "c1436ab4-663f-4bad-b359-8b2f1ce0289f";
            }
            else if(this.formUuid.equals("5e9a4b8d-4e9b-4d4a-9350-e879e482c056")){
                targetId = EffortProvider.Columns.DATA2;
            }
            else {
                entityPickerField = "";
            }
        }

        SQLiteDatabase sQLiteDatabase = this.database;
        FormItem pageItem = FormItem.findItemByViewId(sQLiteDatabase, FormItem.findPageViewId(sQLiteDatabase, instanceId));
        // Removes the previous items of the picker's section before new ones are added.
        List<FormItem> childItems = FormItem.findPageItemsInSection(this.database, getIdByName(entityPickerField));
        //delete page items previously added
        for(FormItem item : childItems){
            removeChildFields(item);
        }

        for (int index = 0; index < entityIds.size(); index++) {
            FormItem.addSectionGroupAppended(this, pageItem.getSectionSpecId(), targetId, null, null, null, null);
            pageItem.setType(14);
            pageItem.setExpanded(true);
            pageItem.setComputed(Boolean.TRUE);
            pageItem.setError(null);
            pageItem.saveItem(this.database);
        }

        List<Integer> viewIds = new ArrayList<>();
        List<FormItem> sectionGroups = FormItem.findSectionGroupItems(this.database, instanceId, true);

        for (FormItem item : sectionGroups) {
                viewIds.add(Integer.valueOf(item.getViewId()));
                }
        String viewIdsString = "";
        if (viewIds.size() > 0) {
            viewIdsString = TextUtils.join(",", viewIds);
        }
        List<FormItem> _formItems = FormItem.findInstanceItems(this.database, instanceId, entityPickerField, viewIdsString);
        // Each found item is given the entity at the same position through a simulated successful
        // pick result.
        for (int index = 0; index < _formItems.size(); index++) {
            //to add auto picked formItem
            FormItem formItem = _formItems.get(index);
            FormField fieldItem = ItemHelperFactory.createItemHelper(this, this, formContainer, formItem);
            Intent data = new Intent();
            data.putExtra("disableSupplementaryItem", true);
            data.putExtra("localEntityId", entityIds.get(index));
            fieldItem.onActivityResult(formItem.getViewId(), Activity.RESULT_OK, data);
            }

            // Runs once after all items have been filled.
            clearFields();
            }
    @Override
    public void notifyDataChanged(){
        // Clearing the cache makes the next section spec lookups load fresh data.
        if(this.sectionSpecCache!=null) this.sectionSpecCache.clear();
    }

    /**
     * Marks the current form's workflow status as approved (status 1), with sync status 0 and the
     * dirty flag set so it waits for sync. The user message and remarks are saved, then an event
     * is tracked and the screen is closed. The status row must already exist for localFormId.
     */
    void recordApproval(String remarks) {
        WorkFlowStatusDao statusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
        WorkFlowStatus status = statusDao.getStatusForForm(localFormId);
        status.setStatus(1L);
        status.setStatusMessage("Your Approval is Recorded. Waiting for sync to confirm.");
        status.setSyncStatus(0L);
        status.setDirty(Boolean.TRUE);
        status.setRemarks(remarks);
        statusDao.save(status, null);
        AppUtils.trackEvent(getApplicationContext(), "ApproveFormInAdvFormAct");
        finish();
    }

    @Override
    public Long getLocalFormId() {
        return localFormId;
    }

    @Override
    public boolean isFieldDisabled(String key) {
        // No field is ever reported as disabled.
        return false;
    }

    @Override
    public androidx.appcompat.app.e_2 getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Option selection and empty selection need no action on this screen.
     */
    @Override
    public void onOptionSelected(String key, OptionItem optionItem, boolean selected, boolean notify, OptionSource optionSource) {}

    @Override
    public void onNothingSelected(AdapterView<?> view) {}


    /**
     * Posts the form JSON to url in the background. Returns true only when a database download
     * comes back and the upgrade succeeds.
     */
    private class FormSubmitTask extends AsyncTask<String, Integer, Boolean> {
        String url;
        String jsonBody;
        public FormSubmitTask(String url, String jsonBody) {
            this.url = url;
            this.jsonBody = jsonBody;
        }


        /**
         * The varargs are not read; the url and body come from the constructor.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            i.x client = AppUtils.createHttpClient(context);
            // The body uses the JSON media type and also gets an explicit UTF-8 JSON content-type
            // header.
            i.b0 body = i.b0.d(WorkActivity.JSON_MEDIA_TYPE, this.jsonBody);
            i.a0.a_2 httpRequestBuilder = new i.a0.a_2();
            httpRequestBuilder.h(body);
            httpRequestBuilder.e("Content-Type", "application/json;charset=UTF-8");
            httpRequestBuilder.j(this.url);
            i.a0 httpRequest = httpRequestBuilder.b();

            boolean returnValue = false;
            String message = "";

            try {
                i.c0 httpResponse = client.y(httpRequest).o();
                // The value from c() is checked against 200 first. Only that case can set
                // returnValue, and 400, 502, 504 and 4034 each map to a fixed message.
                if (httpResponse.c() == 200) {

                    // A response whose "type" header is SQLITE carries a database. It is applied,
                    // the sync counter is created, and returnValue is taken from the upgrade
                    // result.
                    if (TextUtils.equals("SQLITE", httpResponse.e("type"))) {

                        if (AppUtils.handleDatabaseResponse(context, httpResponse)) {
                            AppUtils.showToast("Download finished...", context, false);
                            new SyncCounter(context);
                            DatabaseUpgrader dbUpgrader = new DatabaseUpgrader(context);
                            AppUtils.showToast("Processing..", context,false);
                            returnValue = dbUpgrader.upgradeDatabase(context);
                        }
                    } else {

                        // Any other 200 response is parsed as JSON, and its "desc" text becomes
                        // the message. The task still reports failure.
                        String responseBody = httpResponse.a().i();
                        JSONObject responseObject = new JSONObject(responseBody);

                        if (responseObject.has("desc"))
                            message = responseObject.getString("desc");
                    }

                } else if (httpResponse.c() == 400) {
                    message =  "Bad Request";
                } else if (httpResponse.c() == 502) {
                    message =  "Internal Server Error";
                } else if (httpResponse.c() == 504) {
                    message =  "Gateway Timeout";
                } else if (httpResponse.c() == 4034) {
                    message = "formField error";
                }
            } catch (IOException e) {
            } catch (JSONException e) {
            } catch (ParseException e) {
            } finally {
                // The toast is posted to the UI thread because doInBackground runs off it. It is
                // shown only when some branch set a message, and that check also runs after a
                // caught exception.
                if (!TextUtils.isEmpty(message)) {
                    final String finalMessage = message;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, finalMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // On failure the flag is set, isInEditMode is called for forms with more than one page
            // spec, and the form is reloaded after a delay.
            if (!isSuccess) {
                hasSaveFailed = true;
                if(PageSpecStore.getInstance(getApplicationContext()).getPageSpecsForForm(formId).size() > 1)isInEditMode();
                reloadFormAfterDelay();
            } else {
                dismissDialog();
                // The saved form's id is taken as the newest form id in the repository.
                localFormId = formDao.getLastFormId();
                // A result intent is returned only for forms not created locally. Optional ids are
                // added only when they are non-null.
                if (!createdLocally) {

                    Intent sendBackIntent = new Intent();
                    sendBackIntent.putExtra("localFormId", localFormId);
                    sendBackIntent.putExtra("action_mode", actionMode);
                    if (localWorkId != null)
                        sendBackIntent.putExtra("localWorkId", localWorkId);
                    if (actionSpecId != null)
                        sendBackIntent.putExtra("action_spec_id", actionSpecId);
                    if (localAssignedRouteId != null)
                        sendBackIntent.putExtra("local_assigned_route_id", localAssignedRouteId);
                    if (activityId != null)
                        sendBackIntent.putExtra("activity_id", activityId);
                    if (jobStateId != null)
                        sendBackIntent.putExtra("job_state_id", jobStateId);
                    // In check-in mode the entity, reason, force flag, location, action and form
                    // spec id are returned too. actionMode2 replaces action_mode because putExtra
                    // with the same key overwrites it.
                    if (actionMode == FormController.FormAction.FILL_CHECK_IN_FORM) {
                        sendBackIntent.putExtra("entity", checkInEntity);
                        sendBackIntent.putExtra("checkInReason", checkInReason);
                        sendBackIntent.putExtra("isForceCheckIn", isForceCheckIn);
                        sendBackIntent.putExtra("location", location);
                        sendBackIntent.putExtra("action", action);
                        sendBackIntent.putExtra("action_mode", actionMode2);
                        sendBackIntent.putExtra("formSpecId", checkInFormSpecId);
                    }
                    sendBackIntent.putExtra("has_edited_existing_form", hasEditedExistingForm);
                    AdvancedFormActivity.this.setResult(RESULT_OK, sendBackIntent);
                }

                // Runs after every successful save, whether or not a result intent was set.
                handleAfterSave(Boolean.FALSE);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading dialog is visible for
            // the whole request.
            showProgressDialog(getString(R.string.loading));
        }
    }
}
