/*
 * Android screen that creates, fills in or displays one form, started through the static intent
 * builders below, which record the spec id, local ids and view/action mode as extras. Instance
 * fields hold the open form's state: local form id, spec unique id, action spec id, and the dirty,
 * busy and sync flags. Form rows are read and written through FormItem helpers on the shared
 * SQLite database. After a save, online forms go to a commit screen and offline forms finish
 * locally; the screen can also launch follow-up work or jobs, printing, location capture and a
 * discard confirmation. Several filter routines compare the chosen article and remote-id values
 * against configured records and delete form rows whose ids are not in the allowed list.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormFollowUpSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.PromotionDiscountStore;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowApprovalDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.ButtonStyle;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.JobDto;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.model.WorkFlowApproval;
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUpDto;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own tab-selection and work-sync listener, and showButton registers it as the
 * click listener of form buttons, so all these callbacks arrive on this one instance.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.OnTabSelectedListener, WorkSyncListener  {

    private LinearLayout formContainer;

    /**
     * Unsaved-edit marker; resetFlags clears it together with the sync, busy and follow-up flags.
     */
    private boolean dataChanged = false;
    /**
     * When true, confirming discard opens the draft-discard dialog instead of deleting anything or
     * finishing.
     */
    private boolean discardPending = false;
    /**
     * Boxed so that null can mean no stored form yet; getFormRecord and canSubmitForm2 test for
     * null before using it.
     */
    private Long localFormId;
    private boolean isBusy = false;
    /**
     * Form spec id used for the print title and for the type lookup in recalculateFields.
     */
    private long formId;
    private FormSpecDao formSpecDao;
    private FormRepository formDao;
    private DatabaseSession dbTransaction;
    /**
     * Only when this is true does discard delete the stored form, so forms opened from storage
     * survive a discard.
     */
    private boolean createdLocally;
    private String formName2;
    Menu optionsMenu;
    private boolean draftEnabled;
    private boolean followUpJobRequested;
    /**
     * Spec unique id that keys the workflow, approval, follow-up and product-price lookups, and
     * decides whether applyServiceFilter does anything.
     */
    private String formUuid;
    private ArrayList<Dialog> openDialogs;
    /**
     * Null when the form is not tied to a work action; canSubmitForm2 then skips the
     * action-enabled and status checks.
     */
    private Long actionSpecId2;
    private Long activityId;
    private Long localWorkId;
    private PromotionDiscountStore actionHelper;
    private PromotionFormSpecDao fieldMappings;
    private EntityFieldDao amountDao;
    /**
     * Decides whether afterFormSaved sends the form to the online commit screen or completes the
     * save locally.
     */
    private boolean isOnlineForm;
    private ProgressDialog progressDialog;
    HashMap<Long,Long> fieldIdMapping;
    private boolean isSyncing = false;
    private boolean isSyncing2 = false;
    private SettingsStore preferences;
    private SettingsStore settings;
    private HashMap<Integer, Long> childFormIds;
    private boolean imageChanged = false;
    List<Double> amounts = new ArrayList<Double>();
    /**
     * Database handle passed to every FormItem query and delete in the filter and follow-up
     * routines.
     */
    private SQLiteDatabase database;
    WorkSyncListener listener;
    BroadcastReceiver downloadCompleteReceiver;

    /**
     * Every builder swaps the given spec id for getLatestVersionId, so new and filled forms always
     * open against the newest spec version; the result is unboxed with longValue, so the spec must
     * resolve to a non-null version.
     */
    public static Intent buildNewFormIntent(Context context, long formSpecId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.NEW_FORM);
        return intent;
    }

    public static Intent buildFillActionIntent(Context context, long formSpecId, long actionSpecId,
                                               long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        return intent;
    }

    /**
     * The reuse id is added only when non-null, so the receiver can tell the two cases apart with
     * hasExtra instead of reading a sentinel value.
     */
    public static Intent buildFillActionIntentReuse(Context context, long formSpecId, long actionSpecId,
                                                    long localWorkId, Long reuseLocalFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        if (reuseLocalFormId != null) {
            intent.putExtra("reuse_local_form_id", reuseLocalFormId);
        }
        return intent;
    }

    /**
     * Same as a new form but with a caller-chosen action and the capture-from flag always set to
     * true.
     */
    public static Intent buildActionFormIntent(Context context, long formSpecId, FormAction action,
                                               long localWorkId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecDao.getLatestVersionId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("mode", ViewMode.EDIT);
        intent.putExtra("action_mode", action);
        intent.putExtra("AdvancedFormActivity.EXTRA_SLATE_DOC_CAPTURE_FROM", true);
        return intent;
    }

    /**
     * The spec id is read from the stored form rather than passed in. Only EDIT mode with a
     * positive spec id upgrades it to the latest version and uses FILL_ACTION_FORM; any other
     * mode, or a missing spec, opens read-only with OPEN_ACTION_FORM and the stored version. For
     * example, VIEW mode with allowEdit true still gets OPEN_ACTION_FORM.
     */
    public static Intent buildOpenFormIntent(Context context, long localFormId, long actionSpecId,
                                             long localWorkId, boolean isWorkComplete, boolean allowEdit,
                                             ViewMode viewMode, boolean isForcedForm) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        FormRepository formDao = FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formDao.getFormSpecIdByFormId(localFormId);
        if (viewMode == ViewMode.EDIT && formSpecId > 0) {
            FormSpecDao formSpecDao = FormSpecDao.getInstance(context.getApplicationContext());
            formSpecId = formSpecDao.getLatestVersionId(formSpecId);
            intent.putExtra("action_mode", FormAction.FILL_ACTION_FORM);
        }
        else {
            intent.putExtra("action_mode", FormAction.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("isWorkComplete", isWorkComplete);
        intent.putExtra("allowEdit", allowEdit);
        intent.putExtra("mode", viewMode);
        intent.putExtra("is_forced", isForcedForm);
        return intent;
    }

    /**
     * A preference value of "2" suppresses the capture dialog and passes the value on as the
     * required accuracy; any other value, including the default "1", shows the dialog. saveAsDraft
     * travels in the extras so the result of request code 1 can tell which kind of save asked for
     * the location.
     */
    private void startLocationCapture(boolean saveAsDraft) {
        String locServCheckInCheckOut = preferences.getStringOr("locServCheckInCheckOut", "1");
        Intent i = LocationCaptureActivity.createIntent(getApplicationContext());
        Bundle bun=new Bundle();
        bun.putBoolean("isLocationCheckMandatory",false);
        if(locServCheckInCheckOut.equals("2")) {
            bun.putBoolean("showDialog", false);
            bun.putString("key_reqLocAccuracy",locServCheckInCheckOut);
        }else{
            bun.putBoolean("showDialog", true);
        }
        bun.putBoolean("captureSelfie", false);
        int currentAction = 5;
        bun.putInt("currentAction", currentAction);
        bun.putBoolean("saveAsDraft",saveAsDraft);
        i.putExtras(bun);
        startActivityForResult(i, 1);
    }

    /**
     * Leaves discardPending, draftEnabled and isSyncing2 untouched; only the five listed flags go
     * back to false.
     */
    private void resetFlags() {
        isSyncing = false;
        dataChanged = false;
        followUpJobRequested = false;
        createdLocally = false;
        isBusy = false;
    }

    /**
     * Outside edit mode the new state is written to the stored form at once through setFavorite;
     * in edit mode only the field changes. In both cases the options menu is rebuilt so it shows
     * the new state.
     */
    private void toggleDraft() {
        draftEnabled = !draftEnabled;
        if (!isInEditMode()) {
            formDao.setFavorite(localFormId, draftEnabled);
        }
        supportInvalidateOptionsMenu();
    }

    private void showDiscardDialog() {
        // Re-enables the save item first, so a cancelled discard leaves saving available.
        if (this.optionsMenu != null) {
            this.optionsMenu.findItem(in.dorsanex.siemens.R.id.saveForm).setEnabled(true);
        }

        String dialogMsg;
        String message;
        // In kiosk mode, discarding also closes the app, so the dialog text warns about that.
        if (AppUtils.isKioskMode(this.getApplicationContext())) {
            dialogMsg = "App will be closed if you discard the form";
            message = "OK";
        } else {
            dialogMsg = "Are you sure you want to delete? ";
            message = "DELETE";
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdvancedFormActivity.this);

        // Setting Dialog Title
        alertDialog.setTitle("Confirmation");

        // Setting Dialog Message
        alertDialog.setMessage(dialogMsg);

        // Setting Positive "DELETE" Button
        alertDialog.setPositiveButton(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logEvent("menuActionClick", "discard", "From form", getClass().getSimpleName());
                        // A pending draft discard takes priority: this dialog closes and the draft
                        // dialog decides, with nothing deleted and the activity still open.
                        if (discardPending) {
                            dialog.cancel();
                            showDiscardDraftDialog();
                            return;
                        }
                        // if a new form with draft saved, then delete the form
                        if (createdLocally && formDao.existsForm(localFormId)) {
                            formDao.deleteForm(localFormId, "deleting discarded form");
                        }
                        AdvancedFormActivity.this.setResult(RESULT_CANCELED);
                        AdvancedFormActivity.this.finish();
                        // In kiosk mode, finishing this screen is not enough. finishAffinity
                        // closes the task's activities on API 16 and later, and System.exit then
                        // ends the process on every version.
                        if(AppUtils.isKioskMode(AdvancedFormActivity.this.getApplicationContext())){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            }
                            System.exit(0);
                        }

                    }
                });

        // Setting Negative "CANCEL" Button
        alertDialog.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        Dialog d = alertDialog.create();
        // Touching outside must not dismiss the dialog; only one of the two buttons closes it.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    /**
     * Makes the button visible, applies the shared text styling and routes its clicks to this
     * activity.
     */
    private void showButton(Button button) {
        button.setVisibility(View.VISIBLE);
        styleTextView(button);
        button.setOnClickListener(this);
    }

    /**
     * Each group item's local value is parsed as a numeric id. Any item whose id is not in
     * filteredIds loses its rows by view id and has its view detached from its parent. For
     * example, with filteredIds [4, 9] and items holding 4, 7 and 9, only the view for 7 is
     * removed. The view must still be in formContainer, and its parent must be a LinearLayout.
     */
    private void removeUnlistedViews(FormItem item, List<Long> filteredIds) {
        List<FormItem> articleViews = FormItem.findSectionGroupItems(database,item.getSectionSpecId(), true);
        for (FormItem viewToCheck : articleViews) {
            long articleId = Long.valueOf(viewToCheck.getLocalValue());
            // if current view is not in qualified list, remove the view from the form
            if (!filteredIds.contains(articleId)) {
                FormItem.deleteItemsByInstanceView(database, viewToCheck.getViewId());
                int viewId = viewToCheck.getViewId();
                View view = formContainer.findViewById(viewId);
                ViewGroup layout = (LinearLayout) view.getParent();
                layout.removeView(view);
            }
        }
    }

    // Whether a follow-up work can be created from this form
    private boolean canSubmitForm2() {
        // Each check below can veto: no mapping, a disabled mapping, no approval, a missing
        // manager when the approval needs one, a disabled action, or a stored form that no longer
        // exists. Only when all pass is true returned, except in the unsubmitted case checked
        // later.
        WorkFlowFormSpecMapping mapping = WorkFlowSpecDao.getInstance(getApplicationContext()).getByFormSpecUniqueId(formUuid);
        if (mapping == null) {
            return false;
        }
        if (!mapping.isEnabled()) {
            return false;
        }
        Long managerId = EmployeeDao.getInstance(getApplicationContext()).getManagerId(settings.getEmployeeId());
        WorkFlowApproval approval = WorkFlowApprovalDao.getInstance(getApplicationContext()).getByFormSpecUniqueId(formUuid);
        if (approval == null) {
            return false;
        }
        // A manager id equal to 0 is treated as having no manager, which blocks only approvals
        // that require one.
        if (AppUtils.isEqual(managerId, 0L) && approval.requiresManager()) {
            return false;
        }
        if (actionSpecId2 != null && !WorkActionSpecDao.getInstance(getApplicationContext()).isActionEnabled(actionSpecId2)) {
            return false;
        }
        if (localFormId != null) {
            Form form = FormRepository.getInstance(getApplicationContext()).getForm(localFormId);
            if (form == null) {
                return false;
            }
            // An unsubmitted, unlocked form under an action passes only if its workflow status row
            // exists with status id -1. Submitted or locked forms, and forms not under an action,
            // fall through to true.
            if (!form.isSubmitted() && !form.isLocked() && actionSpecId2 != null) {
                ButtonStyle status = WorkFlowStatusDao.getInstance(getApplicationContext()).getByLocalFormId(localFormId);
                return status != null && status.getStatusId().longValue() == -1L;
            }
        }
        return true;
    }

    /**
     * Returns null for a form never stored, and otherwise reads the status row inside the caller's
     * transaction so it sees uncommitted writes.
     */
    private ButtonStyle getFormRecord(DatabaseSession dbTransaction) {
        if (this.localFormId == null)
            return null;
        return WorkFlowStatusDao.getInstance(this.getApplicationContext()).findByLocalFormId(dbTransaction,this.localFormId);
    }

    private void applyRuleSet(Long localFormId, String article) {
        // Load the Map of Field Specs mapped to their ids
        HashMap<Integer,String> articles = fieldMappings.getFieldSpecMap(article,1);

        if (articles.size() > 0) {
            Long fixId = getIdByName(articles.get(7));
            // When the name does not resolve, 0 is passed to the record loader.
            long fi = (fixId != null) ? (fixId.longValue()) : 0;
            List<StringFieldsHolder> configuredValues = FormItem.loadRecordsByMappedIds7To9(articles,database,fi);

            FormItem articleItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,articles.get(2),null);
            FormItem remoteIdItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,articles.get(3),null);
            // If both article and remote id have values, select rows matching the article, which are
            // mapped to the remote id.
            if ((articleItem != null) && (remoteIdItem != null) &&
                    (articleItem.getLocalValue()) != null && (remoteIdItem.getRemoteValue()) != null) {
                // Filtering happens only when both items hold values and configured records exist;
                // otherwise the form is left as it is.
                if (configuredValues != null && configuredValues.size() > 0) {
                    List<Long> filteredIds = AppUtils.filterArticleIdsForForm(
                            localFormId, article, articleItem.getLocalValue(),
                            remoteIdItem.getRemoteValue(),
                            configuredValues);
                    // if filtered ids list is not empty, remove content from view elements
                    // which aren't present in filtered list
                    if (filteredIds != null && filteredIds.size() > 0) {
                        deleteStaleFormEntries(filteredIds);
                    } else {
                        // we got nothing in filtered list, remove any item present in the form
                        List<FormItem> items = FormItem.findPageItemsInSection(database,getIdByName(articles.get(4)));
                        for (FormItem item : items) {
                            removeChildFields(item);
                        }
                    }
                }
            }
        }

    }

    /**
     * The success toast always appears first. An online form in an offline build stops there, so
     * completeSave is not reached on that path.
     */
    private void afterFormSaved(Boolean saveResult) {
        Toast.makeText(this, formName2 + " saved successfully.", Toast.LENGTH_LONG).show();
        if (isOnlineForm) {
            if (AppUtils.isOfflineBuild()) {
                Toast.makeText(this, "In this build you can't sync online form", Toast.LENGTH_LONG).show();
                return;
            }
            // The static flag is set before startSync so the sync service can tell this run comes
            // from an online form.
            SyncService.isOnlineFormSync = true;
            AppUtils.startSync(getApplicationContext(), Boolean.FALSE, Boolean.TRUE, "OnlineFormInAdvFormAct");
            List<String> customerIds = new ArrayList<>();
            // Only items of type 25 that hold a local value are considered. Each entity is cast to
            // Customer, and its id is kept only when its status matches 1.
            for (FormItem item : FormItem.findItemsByType(database, 25)) {
                if (item.hasLocalValue()) {
                    EntityRecord entity = (Customer) item.getEntity(this);
                    if (AppUtils.matchesStatus(1, entity.getStatus())) {
                        customerIds.add(item.getLocalValue());
                    }
                }
            }
            // For example, ids "12" and "40" join to "12,40", while an empty list gives null
            // instead of an empty string.
            String joinedIds = customerIds.size() > 0 ? TextUtils.join(",", customerIds) : null;
            // The commit screen returns through request code 16, and the locally stored form id
            // must be non-null by this point because it is unboxed.
            startActivityForResult(OnlineFormCommitActivity.createIntent(this, localFormId.longValue(), joinedIds), 16);
        } else {
            completeSave(saveResult);
        }
    }

    /**
     * The printer model is matched case-insensitively. Two models receive the prepared byte
     * content, a third receives the lines list as a Serializable, an empty model asks the user to
     * pick one in Settings, and any other name gets an unsupported-model message.
     */
    private void printForm(String printerModel, List<AppUtils.PrintLine> lines, byte[] content) {
        if ("Evolute".equalsIgnoreCase(printerModel)) {
            Intent intent = new Intent(this, EvolutePrintActivity.class);
            intent.putExtra("title", formSpecDao.getFormTitle(formId));
            intent.putExtra("content", content);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Maesteros".equalsIgnoreCase(printerModel)) {
            Intent intent = new Intent(this, MaesterosPrintActivity.class);
            intent.putExtra("title", formSpecDao.getFormTitle(formId));
            intent.putExtra("content", content);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Rongta".equalsIgnoreCase(printerModel)) {
            Intent intent = new Intent(this, RongtaPrintActivity.class);
            intent.putExtra("title", formSpecDao.getFormTitle(formId));
            intent.putExtra("content", (Serializable) lines);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if (TextUtils.isEmpty(printerModel)) {
            Toast.makeText(this, "Please select printer and its model from Settings.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    "The printer model '" + printerModel + " is not supported yet. Please contact technical support.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless the form spec unique id matches the one fixed id checked below, ignoring
     * case.
     */
    private void applyServiceFilter(String article) {
        Long fixId = getIdByName("45fa6a04-68fa-42bf-89c3-a8f8a5847a38");
        if(formUuid.equalsIgnoreCase("a3334edd-1884-4601-be10-43c232e3ceff")){
            // Load the Map of Field Specs mapped to their ids
            long fi = (fixId != null) ? (fixId.longValue()) : 0;
            List<StringFieldsHolder> configuredValues = FormItem.loadRecordsByFixedIdSetC(database,fi);

            FormItem articleItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,"ad966d7d-279c-495a-ae7a-51eef22f82bd",null);
            FormItem remoteIdItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,"61a87dfa-2af2-453a-9b80-b55f0632de3e",null);
            // If both article and remote id have values, select rows matching the article, which are
            // mapped to the remote id.
            FormItem articleItem2 = FormItem.findItemBySelector(database,articleItem.getSelector(),null);
            FormItem remoteIdItem2 = FormItem.findItemBySelector(database,remoteIdItem.getSelector(),null);
            if ((articleItem2 != null) && (remoteIdItem2 != null) &&
                    (articleItem2.getLocalValue()) != null && (remoteIdItem2.getRemoteValue()) != null) {
                if (configuredValues != null && configuredValues.size() > 0) {
                    List<Long> filteredIds = AppUtils.filterArticleIds(
                            article, articleItem2.getLocalValue(),
                            remoteIdItem2.getRemoteValue(),
                            configuredValues);
                    // if filtered ids list is not empty, remove content from view elements
                    // which aren't present in filtered list
                    if (filteredIds != null && filteredIds.size() > 0) {
                        pruneServiceItems(filteredIds);
                    } else {
                        // we got nothing in filtered list, remove any item present in the form
                        List<FormItem> items = FormItem.findPageItemsInSection(database,getIdByName("c1436ab4-663f-4bad-b359-8b2f1ce0289f"));
                        for (FormItem item : items) {
                            removeChildFields(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * The view ids of the section's group rows are joined into a comma list, for example 101 and
     * 102 give "101,102", or an empty string if there are none. That list is excluded from the
     * instance query so only the repeated rows are examined. A row is deleted by instance view id
     * when its parsed local value is not allowed, and a non-numeric local value throws
     * NumberFormatException.
     */
    private void pruneServiceItems(List<Long> filteredIds) {
        // Collect the view ids of the existing group rows
        List<FormItem> groups = FormItem.findSectionGroupItems(database,getIdByName("c1436ab4-663f-4bad-b359-8b2f1ce0289f"), true);
        List<Integer> doExcludeViewIds = new ArrayList<>();
        for (FormItem group : groups) {
            doExcludeViewIds.add(group.getViewId());
        }
        String doExcludeIds = "";
        if (doExcludeViewIds.size() > 0) {
            doExcludeIds = TextUtils.join(",", doExcludeViewIds);
        }
        List<FormItem> services = FormItem.findInstanceItems(database,getIdByName("c1436ab4-663f-4bad-b359-8b2f1ce0289f"),
                "c1436ab4-663f-4bad-b359-8b2f1ce0289f", doExcludeIds);
        for (int i = 0; i < services.size(); ++i) {
            if (!filteredIds.contains(Long.parseLong(services.get(i).getLocalValue()))) {
                FormItem.deleteItemsByInstanceView(database, services.get(i).getInstanceViewId());
            }
        }
    }
   
    /**
     * Works on the same section id as pruneDiscountItems with the same exclude-then-delete steps:
     * group view ids are excluded, and rows whose parsed id is not in filteredIds are removed.
     */
    private void pruneFilterItems(List<Long> filteredIds) {
        // Load ids of all discounts
        List<FormItem> groups = FormItem.findSectionGroupItems(database,getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"), true);
        List<Integer> doExcludeViewIds = new ArrayList<>();
        for (FormItem group : groups) {
            doExcludeViewIds.add(group.getViewId());
        }
        String doExcludeIds = "";
        if (doExcludeViewIds.size() > 0) {
            doExcludeIds = TextUtils.join(",", doExcludeViewIds);
        }
        List<FormItem> discounts = FormItem.findInstanceItems(database,getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"),
                "62fc7cbe-b347-4c15-9ea8-45b0879e74c5", doExcludeIds);
        for (int i = 0; i < discounts.size(); ++i) {
            if (!filteredIds.contains(Long.parseLong(discounts.get(i).getLocalValue()))) {
                FormItem.deleteItemsByInstanceView(database, discounts.get(i).getInstanceViewId());
            }
        }
    }

    /**
     * Deletes only database rows by instance view id and leaves any on-screen views alone, unlike
     * removeUnlistedViews.
     */
    private void pruneDiscountItems(List<Long> filteredIds) {
        // Load ids of all discounts
        List<FormItem> groups = FormItem.findSectionGroupItems(database,getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"), true);
        List<Integer> doExcludeViewIds = new ArrayList<>();
        for (FormItem group : groups) {
            doExcludeViewIds.add(group.getViewId());
        }
        String doExcludeIds = "";
        if (doExcludeViewIds.size() > 0) {
            doExcludeIds = TextUtils.join(",", doExcludeViewIds);
        }
        List<FormItem> discounts = FormItem.findInstanceItems(database,getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"),
                "62fc7cbe-b347-4c15-9ea8-45b0879e74c5", doExcludeIds);
        for (int i = 0; i < discounts.size(); ++i) {
            if (!filteredIds.contains(Long.parseLong(discounts.get(i).getLocalValue()))) {
                FormItem.deleteItemsByInstanceView(database, discounts.get(i).getInstanceViewId());
            }
        }
    }

    /**
     * The discount records come from a fixed-id loader, and 0 is used when that id's name does not
     * resolve.
     */
    private void applyDiscountFilter(String article) {
        Long fixId = getIdByName("317fdc09-152f-411c-af6c-125f9137e38d");

        // Load the Map of Field Specs mapped to their ids
        long fi = (fixId != null) ? (fixId.longValue()) : 0;
        List<StringFieldsHolder> configuredValues = FormItem.loadRecordsByFixedIdSetF(database,fi);

        // The article and remote-id items are located by selectors built from formatLimitedText
        // with "Discount Filter", the form spec unique id and the values 7 and 3.
        FormItem articleItem = FormItem.findItemBySelector(database,formatLimitedText(
                "Discount Filter", formUuid, 7, 1),null);
        FormItem remoteIdItem = FormItem.findItemBySelector(database,formatLimitedText(
                "Discount Filter", formUuid, 3, 1),null);

        // If both article and remote id have values, select rows matching the article, which are
        // mapped to the remote id.
        if ((articleItem != null) && (remoteIdItem != null) &&
                (articleItem.getLocalValue() != null) && (remoteIdItem.getRemoteValue()) != null) {
            if (configuredValues != null && configuredValues.size() > 0) {
                List<Long> filteredIds = AppUtils.filterArticleIds(
                        article, articleItem.getLocalValue(),
                        remoteIdItem.getRemoteValue(), configuredValues);
                // if filtered ids list is not empty, remove content from view elements
                // which aren't present in filtered list
                if (filteredIds != null && filteredIds.size() > 0) {
                    pruneDiscountItems(filteredIds);
                } else {
                    // we got nothing in filtered list, remove any item present in the form
                    List<FormItem> items = FormItem.findPageItemsInSection(database,getIdByName("62fc7cbe-b347-4c15-9ea8-45b0879e74c5"));
                    for (FormItem item : items) {
                        removeChildFields(item);
                    }
                }
            }
        }
    }

    /**
     * Nothing starts unless there is both an enabled follow-up and a work spec id for this form
     * spec. The parent action and local work ids go along so the follow-up work can be linked
     * back, and the result returns with request code 15.
     */
    private void openFollowupWork(Form form, boolean canFormWorkFlowStatus) {
        WorkSpecFormSpecFollowUpDao followUpDao = WorkSpecFormSpecFollowUpDao.getInstance(this.getApplicationContext());
        WorkSpecFormSpecFollowUpDto followUpDto = followUpDao.getEnabledFollowUp(this.formUuid);
        Long workSpecId = followUpDao.getWorkSpecId(this.formUuid);
        if (followUpDto != null && workSpecId != null) {

            Intent intent = new Intent(this, FollowupWorkActivity.class);
            intent.putExtra("canFormWorkFlowStatus", canFormWorkFlowStatus);
            intent.putExtra("editMode", true);
            intent.putExtra("workSpecId", workSpecId);
            intent.putExtra("form", form);
            intent.putExtra("parentActionSpecId", actionSpecId2);
            intent.putExtra("parentLocalWorkId", localWorkId);
            startActivityForResult(intent, 15);
        }
    }

    /**
     * Only the job type, the form and the workflow flag are always sent. The customer, date, title
     * and description extras are added only when their items exist and hold values, and the
     * customer value is parsed as a long, so it must be numeric.
     */
    private void openFollowUpJob(Form form, boolean canFormWorkFlowStatus) {
        JobDto jobDto = FormFollowUpSpecDao.getInstance(getApplicationContext()).getByFormSpecId(formUuid);
        if (jobDto != null) {
            Intent intent = new Intent(this, FollowUpJobActivity.class);
            intent.putExtra("jobType", jobDto.getJobType());
            FormItem customerItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getCustomerFieldSpecUniqueId(),null);
            if(customerItem != null && customerItem.hasLocalValue()) {
                intent.putExtra("customer", Long.parseLong(customerItem.getLocalValue()));
            }
            FormItem dateItem = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getDateFieldSpecUniqueId(),null);
            if(dateItem != null && dateItem.hasRemoteValue()) {
                intent.putExtra("date", dateItem.getRemoteValue());
            }
            FormItem jtitle = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getJobTitle(),null);
            if(jtitle != null && jtitle.hasRemoteValue()) {
                intent.putExtra("title", jtitle.getRemoteValue());
            }
            FormItem jDescription = FormItem.findItemByFieldUniqueIdOrInstance(
                    database,jobDto.getJobDescription(),null);
            if(jDescription != null && jDescription.hasRemoteValue()) {
                intent.putExtra("description", jDescription.getRemoteValue());
            }
            intent.putExtra("canFormWorkFlowStatus", canFormWorkFlowStatus);
            intent.putExtra("form", form);
            startActivityForResult(intent, 14);
        }
    }

    /**
     * Returns true when there are no rows. Otherwise it resolves the product price master and the
     * type id (0 when missing) to get the entity field specs for that type.
     */
    private boolean recalculateFields(PromotionDiscountStore helper, String typeName, List<StringFieldsHolder> fieldValues,
                                      StringBuilder err) {
        HashMap<Integer, Long> entityFields = null;
        String productPrice;
        if (fieldValues != null && fieldValues.size() >= 0) {
            productPrice = actionHelper.getProductPriceMaster(formUuid);
            Long typeId = actionHelper.getTypeExtra(formId, productPrice);
            typeId = (typeId != null) ? typeId : 0L;
            entityFields = actionHelper.getEntityFieldSpecs(typeId, 3);
            boolean success = true;

            // recalculate the amount of every row whose stored value differs from the current one
            for (StringFieldsHolder instanceFieldValues : fieldValues) {
                // Rows missing any of the first three texts are skipped and do not count against
                // success.
                if (instanceFieldValues.getSecondText() != null && instanceFieldValues.getFirstText() != null && instanceFieldValues.getThirdText() != null) {
                    if (entityFields.size() > 0) {
                        // The entity id comes from the row's first text, and the field is
                        // entity-field key 15; the lookup result is the row's current product
                        // type.
                        String productType = amountDao.getLocalValueByFieldAndEntity(entityFields.get(15), Long.parseLong(instanceFieldValues.getFirstText()));
                        // The fourth text is always overwritten, and a null lookup is stored as
                        // the literal text "null" because of the string concatenation.
                        instanceFieldValues.setFourthText("" + productType);
                        // Recalculation runs only when the looked-up type differs from the stored
                        // third text. For example, stored "A" and current "B" recompute the row,
                        // while "A" and "A" leave it alone.
                        if (productType != null && !productType.equals(instanceFieldValues.getThirdText())) {
                            // computeLineAmount is evaluated before the && so every changed row is
                            // recomputed even after an earlier failure, while success still keeps
                            // any false.
                            success = computeLineAmount(entityFields, false, instanceFieldValues, productType, err) && success;
                        }
                    }
                }
            }
            return success;
        }
        return true; //no error
    }

    /**
     * Forwards only "download_progress" broadcasts, matched ignoring case, that include a
     * percentage. If the fieldSpecId extra is absent, Bundle.getLong returns 0.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")){
                onDownloadProgress(intent.getExtras().getLong("fieldSpecId"),intent.getExtras().getInt("percentage"));
            }
        }
    }

}
