/*
 * Saves a filled form in the background and then routes the user onward, while also listening for
 * download progress broadcasts. SaveFormTask shows a blocking dialog, then on a worker thread
 * stores an optional location record and its neighboring cell rows, the form record, and workflow
 * data when an image changed, all through one transaction database. Back on the main thread it
 * either reopens this activity as a read-only preview or returns the saved form's identifiers to
 * the caller, and then updates the form submission status. The dbTransaction field is shared
 * between the worker step and the main-thread step.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.ReferenceFormInstanceSubmissionDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.ReferenceFormInstanceSubmission;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Form screen that implements FormController, TabLayout.c_2 and WorkSyncListener; its many fields
 * carry the form's identity, mode and caller context, which the save task reads when deciding
 * where to go next.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {
    List<Double> amounts = new ArrayList<>();
    private boolean isFormLocked;

    private boolean isAutoFilled;

    private Boolean isForceCheckIn;
    private String checkInReason;
    private Location location;
    /**
     * For check-in forms this value replaces the "action_mode" extra that actionMode would
     * otherwise supply, in both the preview intent and the result intent.
     */
    private FormAction actionMode2;
    private EntityRecord checkInEntity;
    private String action;
    private Long checkInFormSpecId;

    private boolean isSyncing = false;

    private Integer jobStateId;
    private Long activityId2;
    private Long actionSpecId2;
    private Long customerId;
    private boolean isCancelling;
    private Long localAssignedRouteId;
    private SettingsStore preferences;

    private EmployeeDao configStore;
    private boolean isFromRoutePlan;
    private ReferenceFormInstanceSubmission formDataStore2;
    private ReferenceFormInstanceSubmissionDao formSpecStore;
    private SettingsStore appSettings;
    private FormSubmissionInstanceConfigDao fieldIdResolver;
    private FormSubmissionStatusDao sectionStore;
    private FormSubmissionDependencyDao promptStore;
    HashMap<String, Double> amountsByKey;
    private int activeTabIndex;
    private String formUuid;
    private long formId;
    private Long fieldSpecId;
    private long draftFormId;
    private Double lastSyncTime;

    private Long localFormId;
    private Long localWorkId;
    /**
     * Decides whether a save opens the preview: NEW_FORM, EDIT_FORM, FILL_CUSTOMER_FORM and
     * FILL_CUSTOM_ENTITY_FORM qualify, and the other modes return a result instead.
     */
    private FormController.FormAction actionMode;
    private PromotionFormSpecDao fieldMappings;

    // Track whether an existing form has been edited.
    private boolean hasEditedExistingForm = false;

    /**
     * When true, the save also writes workflow data and the preview redirect is skipped.
     */
    private boolean imageChanged = false;
    /**
     * When true, a save neither opens the preview nor sets an activity result.
     */
    private boolean createdLocally;

    private ConcurrentHashMap<String, Object> valueCache;

    HashMap<Long, Long> fieldIdMapping;
    /**
     * Assigned in SaveFormTask.doInBackground and reused in onPostExecute, so the status update
     * runs against the same database object the save used.
     */
    private DatabaseWrapper dbTransaction;

    private FormReceiver formReceiver;

    private ProgressDialog progressDialog;

    public boolean isDirty2 = false;

    private boolean allowEdit;

    /**
     * Reacts only to the "download_progress" action when a "percentage" extra is present, and
     * passes the field spec id and the percentage to onDownloadProgress.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    onDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                            intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    /**
     * Runs a full save: onPreExecute shows the dialog, doInBackground writes to the database, and
     * onPostExecute navigates and updates the status; autoSave changes the write and suppresses
     * navigation and the status update.
     */
    private class SaveFormTask extends AsyncTask<Void, Void, String> {
        private boolean autoSave;
        private LocationRecord locationRecord;
        private ArrayList<NeighboringCellInfoDto> cellInfos;
        private ProgressDialog progressDialog;

        /**
         * The dialog is made non-cancelable so the user cannot dismiss it while the save is still
         * running.
         */
        public SaveFormTask(boolean autoSave, LocationRecord locationRecord, ArrayList<NeighboringCellInfoDto> cellInfos) {
            this.autoSave = autoSave;
            this.locationRecord = locationRecord;
            this.cellInfos = cellInfos;
            this.progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The transaction database is kept in the outer field so onPostExecute can reuse
                // it.
                dbTransaction = DatabaseManager.getInstance(getApplicationContext()).getTransactionDatabase();
                if (locationRecord != null) {
                    // The location is linked to the local form id and given a sync status before
                    // the upsert; an auto-save also marks it dirty.
                    locationRecord.setSyncStatus(4);
                    locationRecord.setFormId(localFormId);
                    LocationsDao locationRecordDao = LocationsDao.getInstance(getApplicationContext());
                    if (autoSave) {
                        locationRecord.setDirty(true);
                    }
                    locationRecordDao.upsertLocation(dbTransaction, locationRecord);
                    // The id is read after the upsert, and each cell row gets it only when it is
                    // non-null; otherwise the row is inserted without a location link.
                    Long locationId = locationRecord.getId();
                    if (cellInfos != null) {
                        NeighboringCellInfoDao neighboringCellInfoDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
                        for (NeighboringCellInfoDto neighboringCellInfoDto : cellInfos) {
                            if (locationId != null) {
                                neighboringCellInfoDto.setLocationId(locationId);
                            }
                            neighboringCellInfoDao.insert(dbTransaction, neighboringCellInfoDto);
                        }
                    }
                }
                // The form record is saved first, and onFormSaved then runs on the same
                // transaction.
                saveFormRecord(autoSave, locationRecord);
                onFormSaved(dbTransaction, autoSave);

                // Database logging is switched on only around this one debug entry, which records
                // whether a workflow save will follow.
                appSettings.setSetting("dbLoggingEnabled", "true");
                EffortApplication.logDebug("mSaveWorkFlowAfterSave", "" + imageChanged);
                appSettings.setSetting("dbLoggingEnabled", "false");
                if (imageChanged) {
                    saveToWorkflow(dbTransaction);
                }
                // The commit is made only while a transaction is still open, marking it successful
                // before ending it.
                if (dbTransaction.inTransaction()) {
                    dbTransaction.setTransactionSuccessful();
                    dbTransaction.endTransaction();
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                AppUtils.logError(errors.toString());
                AppUtils.showToast(AdvancedFormActivity.this, "Could not fetch remote fields. " +
                        "Please check your network connection.", Toast.LENGTH_LONG);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                showDialog(progressDialog);
            }
            SettingsStore appSettings = SettingsStore.getInstance(getApplicationContext());

            // A missing "form_preview" setting defaults to "Yes", so the preview is on unless it
            // is switched off.
            Boolean formPreview = "Yes".equals(appSettings.getStringOr("form_preview", "Yes"));

            // Only forward to the preview activity if this is a new form and the user is supposed to see the preview.
            if (!imageChanged && !createdLocally && formPreview && (actionMode == FormAction.NEW_FORM || actionMode == FormAction.EDIT_FORM || actionMode == FormAction.FILL_CUSTOMER_FORM || actionMode == FormAction.FILL_CUSTOM_ENTITY_FORM) && !autoSave && !isFormLocked) {
                // Reuses the launching intent so its original extras carry over, switching it to
                // VIEW mode and OPEN_FORM. For example, a manual save of an unlocked new form with
                // the preview enabled reopens the form read-only.
                Intent newIntent = getIntent();
                newIntent.setAction(Intent.ACTION_VIEW);
                newIntent.putExtra("mode", FormController.ViewMode.VIEW);
                newIntent.putExtra("action_mode", FormController.FormAction.OPEN_FORM);
                newIntent.putExtra("localFormId", localFormId);
                newIntent.putExtra("formSpecId", formId);

                if (actionMode == FormAction.FILL_CHECK_IN_FORM) {
                    newIntent.putExtra("entity", checkInEntity);
                    newIntent.putExtra("checkInReason", checkInReason);
                    newIntent.putExtra("isForceCheckIn", isForceCheckIn);
                    newIntent.putExtra("location", location);
                    newIntent.putExtra("action", action);
                    newIntent.putExtra("action_mode", actionMode2);
                    newIntent.putExtra("formSpecId", checkInFormSpecId);
                }
                // The route-plan flag is always written, true for customer forms or when opened
                // from a route plan, so the preview never inherits a stale value from the reused
                // intent.
                if (actionMode == FormAction.FILL_CUSTOMER_FORM || isFromRoutePlan) {
                    newIntent.putExtra("is_from_route_plan_activities", true);
                } else {
                    newIntent.putExtra("is_from_route_plan_activities", false);
                }

                if (preferences.getBoolean("canShowFormCleanUpDialog", false)) {
                    newIntent.putExtra("can_show_from_cleanUp_dialog", true);
                }
                // This editor closes and the same activity restarts as the viewer with the
                // modified intent.
                finish();
                startActivity(newIntent);
            }
            // Otherwise pass the saved form back to the calling activity.
            else if (!createdLocally) {
                // Optional identifiers are added only when they are non-null, so the caller sees
                // absent extras rather than nulls.
                Intent data = new Intent();
                data.putExtra("localFormId", localFormId);
                data.putExtra("action_mode", actionMode);
                if (localWorkId != null) {
                    data.putExtra("localWorkId", localWorkId);
                }
                if (actionSpecId2 != null) {
                    data.putExtra("action_spec_id", actionSpecId2);
                }
                if (localAssignedRouteId != null) {
                    data.putExtra("local_assigned_route_id", localAssignedRouteId);
                }
                if (activityId2 != null) {
                    data.putExtra("activity_id", activityId2);
                }
                if (jobStateId != null) {
                    data.putExtra("job_state_id", jobStateId);
                }
                if (locationRecord != null) {
                    data.putExtra("location_details", locationRecord);
                }
                // Check-in forms also carry the entity, reason, force flag, location and action
                // back, and override action_mode and formSpecId with the check-in values.
                if (actionMode == FormAction.FILL_CHECK_IN_FORM) {
                    data.putExtra("entity", checkInEntity);
                    data.putExtra("checkInReason", checkInReason);
                    data.putExtra("isForceCheckIn", isForceCheckIn);
                    data.putExtra("location", location);
                    data.putExtra("action", action);
                    data.putExtra("action_mode", actionMode2);
                    data.putExtra("formSpecId", checkInFormSpecId);
                }
                data.putExtra("has_edited_existing_form", hasEditedExistingForm);
                setResult(Activity.RESULT_OK, data);
            }

            // The status update is skipped for auto-filled forms and auto-saves. Only the first
            // matching case runs: a saved form not active for the employee passes (true, false,
            // false), an active draft passes (false, false, true), and an active prompt passes
            // (false, true, false).
            if (!isAutoFilled && !autoSave) {
                if (AppUtils.isFormSaved(fieldIdResolver, formUuid) && !sectionStore.isActiveForEmployee(fieldIdResolver.getIdByInstanceUniqueId(formUuid), appSettings.getEmployeeId())) {
                    AppUtils.updateFormSubmissionStatus(dbTransaction, preferences, configStore, fieldIdResolver, sectionStore, promptStore,
                            formSpecStore, formDataStore2, formUuid, localFormId, true, false, false);
                } else if (AppUtils.isFormDraft(fieldIdResolver, formUuid) && sectionStore.isActiveForEmployee(fieldIdResolver.getIdByInstanceUniqueId(fieldIdResolver.getInstanceUniqueId(formUuid)), appSettings.getEmployeeId())) {
                    AppUtils.updateFormSubmissionStatus(dbTransaction, preferences, configStore, fieldIdResolver, sectionStore, promptStore,
                            formSpecStore, formDataStore2, formUuid, localFormId, false, false, true);
                } else if (AppUtils.isPromptField(promptStore, formUuid) && sectionStore.isActiveForEmployee(promptStore.findConfigIdByReferenceFormId(formUuid), appSettings.getEmployeeId())) {
                    AppUtils.updateFormSubmissionStatus(dbTransaction, preferences, configStore, fieldIdResolver, sectionStore, promptStore,
                            formSpecStore, formDataStore2, formUuid, localFormId, false, true, false);
                }
            }
            // Called on every path, after navigation and the status update, with only the
            // auto-save flag.
            onFormSaved(autoSave);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is registered with the activity before it is shown.
            progressDialog.setMessage("Saving form please wait...");
            registerDialog(progressDialog);
            progressDialog.show();
        }
    }
}
