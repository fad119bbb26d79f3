/*
 * Drives the screen for a single work item. It offers the works that may follow the last recorded
 * action, gates the action dialog behind an optional check-in switch, and processes the results of
 * the form, location-capture and check-in activities it starts. onActivityResult routes each
 * result by request code, writes form outcomes (deletion, work rejection, action rejection, action
 * completion, attachments) through a database session transaction, and then refreshes the screen.
 * The check-in switch listener looks at location availability, network state, any check-in already
 * held on another work and an accuracy preference to choose how to proceed. It either starts
 * location capture for request 1001, opens a location dialog or sends the check-in or check-out
 * callback directly. All paths share currentWork, workId, actionSpecIds and the DAO fields, which
 * must be set before any handler runs.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.model.LatLng;
import in.dorsanex.effortplus.dao.AppPreferences;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.WorkActionLinkDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkNextWorkSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.TrackingController;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkActivity extends BaseActivity implements WorkSyncListener, NavigationListener, WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, e.a.a.a0.b_2 {

    /**
     * Passed as the sync listener to the AppUtils location-check and confirm-action calls made
     * from onActivityResult.
     */
    WorkSyncListener activityCallback;
    /**
     * Receiver handed to AppUtils.sendCallbackAction for every work check-in and check-out
     * request.
     */
    WorkSyncCallback callback;
    private TextView headerTitle;
    private ImageView headerIcon;
    private Button actionButton;
    /**
     * When check-in is required, its checked state decides whether onActionButtonClick may open
     * the action dialog; onCheckedChanged reacts to its toggles.
     */
    private SwitchCompat checkInSwitch;
    private TextView checkInLocationText;
    /**
     * Only consulted when checkInFeatureEnabled is true; if it is false, actions are allowed
     * without checking in.
     */
    private boolean checkInRequired;
    private LinearLayout attachmentsLayout2;
    /**
     * Supplies the work specs that may follow a given action spec id, as listed by
     * showNextWorkDialog.
     */
    private WorkNextWorkSpecDao dataHelper2;
    private AppPreferences preferences;
    /**
     * Source of the WorkStatusDto whose action spec id selects the next-work choices.
     */
    private WorkStatusStore actionSpecRepository;
    private FormRepository formRepository;
    private WorkSpecRepository approvalService;
    /**
     * Action spec ids walked when an action rejection form returns; each rejectable spec among
     * them gets its assignment marked rejected.
     */
    List<Long> actionSpecIds;
    private WorkActionSpecDao actionListProvider;
    private WorkActionLinkDao assignmentRepo;
    /**
     * Created lazily in onActivityResult (request codes 1 and 4) and reused afterwards; each of
     * those paths begins a transaction on it.
     */
    private DatabaseSession dbSession;
    /**
     * onBackPressed checks for unsaved form changes only when this is set.
     */
    private boolean isReadOnly;
    private long workSpecId;
    private boolean isAdvancedEdit;
    private WorkAttachmentFormMappingDao attachmentRepository;
    private WorksDao workService;

    private Work currentWork;
    /**
     * Together with workId and an action spec id, selects the WorkActionAssignment to reject.
     */
    private long parentWorkId;
    private long parentActionSpecId;
    private WorkHistoryFragment workHistoryFragment;
    private WorkActivity hostActivity;
    /**
     * Static, so it outlives this instance. A successful result for request 456 consumes it
     * instead of toggling the check-in switch.
     */
    private static boolean gpsRequestPending;
    private static String yetToStartStatusLabel;
    private boolean isAttachmentMandatory;
    private CheckoutConfigurationDao statusUpdater;
    /**
     * Also decides whether check-in needs a latitude/longitude capture, through needLatLongCheck
     * in onCheckedChanged.
     */
    private boolean checkInFeatureEnabled;
    private Long LatlongId;
    private Double latitude;
    private RelativeLayout headerLayout;
    /**
     * Added to the settings request built in onConnected, so it must be set before the client
     * connects.
     */
    LocationRequest locationRequest;
    /**
     * Static and shared by every instance; onConnected submits the settings request with it.
     */
    public static com.google.android.gms.common.api.f_2 googleApiClient;
    /**
     * Forwarded when the form is reopened in edit mode after a result code of 1.
     */
    boolean isDirty2;
    /**
     * Local id of the shown work. It is the id used for check-in comparisons, the work location
     * lookup and the rejection notification.
     */
    private long workId;

    /**
     * Builds a dialog of buttons, one per work spec that may follow the action last recorded on
     * the current work. Nothing is shown when the status has no action spec id or the list is null
     * or empty. Tapping an accessible spec opens a new WorkActivity for a blank work linked to
     * this one. An inaccessible spec only shows a toast.
     */
    @SuppressLint("InflateParams")
    void showNextWorkDialog(){
        final AlertDialog dialog = new AlertDialog.Builder(WorkActivity.this).create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(WorkActivity.this).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout mainLayout = (LinearLayout) scrollView.findViewById(R.id.parent);
        List<WorkSpec> nextWorkSpecDtoList = new ArrayList<>();
        // The status is dereferenced without a null check, so a status row must exist for the
        // current work's local id.
        final WorkStatusDto workStatusDto = actionSpecRepository.getWorkStatus(currentWork.getLocalId());
        if (workStatusDto.getActionSpecId() != null) {
            // The list stays empty when the status has no action spec id, which makes the size
            // check below skip the dialog.
            nextWorkSpecDtoList = dataHelper2.getNextWorkSpecs(workStatusDto.getActionSpecId());
        }
        if (nextWorkSpecDtoList != null && nextWorkSpecDtoList.size() > 0) {
            TextView headingText = (TextView) scrollView.findViewById(R.id.heading);
            TextView cancelButton = (TextView) scrollView.findViewById(R.id.cancelButton);
            // Only the cancel text gets the theme colour here; the spec buttons get the primary
            // colour when they are created.
            applyThemeTextColor(cancelButton );
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            headingText.setText("Please select your next work:");
            // Specs with a null id are skipped, so the dialog can end up with a heading and cancel
            // but no choices.
            for (final WorkSpec nextWork : nextWorkSpecDtoList) {
                if(nextWork.getId()!=null){
                    Button actionButton = new Button (WorkActivity.this);
                    // setAllCaps only exists from API level 14, hence the version guard.
                    if (Build.VERSION.SDK_INT >= 14) {
                        actionButton.setAllCaps(true);
                    }
                    // Resource 0 removes the default button background so only the coloured text
                    // shows.
                    actionButton.setBackgroundResource(0);
                    actionButton.setTextColor(getPrimaryColor());
                    actionButton.setText(nextWork.getName());
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Access is checked at tap time, not when the list is built, so
                            // inaccessible specs are still listed.
                            boolean isEditable = nextWork.isAccessible();
                            if (isEditable) {
                                dialog.dismiss();
                                // The new screen gets action nextWorkAction and _id 0, with the
                                // parent work's local id and the status's action spec id as
                                // extras; the chosen spec travels as workSpecId.
                                Intent intent = new Intent(WorkActivity.this, WorkActivity.class);
                                intent.setAction("nextWorkAction");
                                intent.putExtra("_id", 0L);
                                intent.putExtra("parentLocalWorkId", currentWork.getLocalId());
                                intent.putExtra("parentActionSpecId", workStatusDto.getActionSpecId());
                                intent.putExtra("editMode",true);
                                intent.putExtra("workSpecId",nextWork.getWorkSpecId());
                                intent.putExtra("editMode",true);
                                startActivity(intent);
                            } else {
                                Toast.makeText(WorkActivity.this, "You don't have permission to access this work.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    mainLayout.addView(actionButton);
                }
            }
            dialog.setView(scrollView);
            // Touching outside does not close the dialog; only cancel or an accessible choice
            // dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Either resumes an on-hold work or opens the action dialog. Resuming clears both hold flags,
     * saves, and only when exactly one row was updated restarts this activity with its own intent
     * and CLEAR_TOP so the screen reloads. Otherwise the action dialog opens unless the check-in
     * feature is on, check-in is required and the switch is off.
     */
    public void onActionButtonClick(View view) {
        if (currentWork.isOnHold()) {
            currentWork.setOnHold(Boolean.FALSE);
            currentWork.setHoldRequested(false);
            int updateCount = workService.updateWork(currentWork, null, false);
            // Any count other than 1 leaves the screen as it is, even though the in-memory flags
            // were already cleared.
            if (updateCount == 1) {
                final Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }else{
            // Decision table: feature off gives the dialog; feature on and not required gives the
            // dialog; required and switch checked gives the dialog; required and unchecked gives
            // only the toast.
            if (!checkInFeatureEnabled) {
                showActionDialog();
            } else if (checkInFeatureEnabled) {
              if (!checkInRequired) {
                    showActionDialog();
                } else if (checkInRequired) {
                  if (checkInSwitch.isChecked()) {
                        showActionDialog();
                    } else if (!checkInSwitch.isChecked()) {
                        Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                        // Re-enables the clicked view so the user can try again after checking in.
                        view.setEnabled(true);
                    }
                }
       }
        }
    }

    /**
     * Handles every result this screen waits for. Request 456 is examined first for any result
     * code. On RESULT_OK the tree dirty flags are updated and the request code picks the handler.
     * A result code of 1 on request 1 may reopen the form in edit mode. A cancelled location
     * capture for 4 or 5 shows a toast, and every other outcome re-enables the check-in switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first, so the pending request is forgotten whatever the result is.
        EffortApplication.setActiveRequest(null);
        switch (requestCode) {
            case 456:
                if (resultCode == RESULT_OK) {
                    // A pending GPS request absorbs one success. Otherwise a visible switch is
                    // flipped with its listener attached, which runs onCheckedChanged again with
                    // the new state.
                    if (gpsRequestPending) {
                        gpsRequestPending = false;
                    } else if (checkInSwitch.getVisibility() == View.VISIBLE) {
                        checkInSwitch.setChecked(!checkInSwitch.isChecked());
                    }
                }else {
                    // Any non-OK result for this code sends an intent with action
                    // actionLocationCancel through b.p.a.a_2 for hostActivity.
                    b.p.a.a_2.b(hostActivity).d(new Intent("actionLocationCancel"));
                }
                break;
        }
        if (resultCode == RESULT_OK) {
            // Runs before the request-code switch, so every successful result updates the dirty
            // flags even when the handler below does nothing.
            formRepository.updateTreeDirtyFlags();

                switch (requestCode) {
                    case 1:
                        // Gets the session on first use. The transaction begun next is committed
                        // at the end of this case.
                        if (dbSession == null)
                        {
                            dbSession = DatabaseManager.getInstance(getApplicationContext()).getSession();
                        }
                        dbSession.beginTransaction();
                        // && binds tighter than ||, so each side pairs one engine with its own
                        // test: the older engine reads plain extras, the modern one asks
                        // AdvancedFormActivity.
                        if (!preferences.isModernFormEngine() && data.hasExtra("deleted")
                                || preferences.isModernFormEngine() && AdvancedFormActivity.isFormDeleted(data)) {
                            // A deleted form changes no data here; only the history view is
                            // refreshed.
                            showActionHistory(dbSession);
                        } else if (!preferences.isModernFormEngine() && data.hasExtra("rejected")
                                || preferences.isModernFormEngine() && AdvancedFormActivity.isWorkRejectionIntent(data)) {
                            // Whole-work rejection: the work is marked rejected and modified,
                            // stamped with the current time and employee, linked to the rejection
                            // form, saved and notified.
                            Long localFormId;
                            if (preferences.isModernFormEngine()) {
                                localFormId = AdvancedFormActivity.getLocalFormId(data);
                            } else {
                                localFormId = data.getLongExtra("localFormId", 0L);
                            }
                            // getLongExtra falls back to 0, so a missing form id on the older
                            // engine also ends handling here.
                            if (localFormId == null || localFormId == 0) return;
                            currentWork.setRejected(true);
                            currentWork.setModified(true);
                            currentWork.setRejectedTime(new Date());
                            currentWork.setRejectedBy(preferences.getLong("employeeId"));
                            currentWork.setRejectionFormId(localFormId);
                            workService.saveWork(dbSession, currentWork, null, false);
                            // The cast to int keeps only the low 32 bits of workId.
                            AppUtils.notifyWorkRejected(((int) workId), getApplicationContext());
                        } else if (!preferences.isModernFormEngine() && data.hasExtra("actionRejected")
                                || preferences.isModernFormEngine() && AdvancedFormActivity.isRejectionForm(data)) {
                            Long localFormId;
                            if (preferences.isModernFormEngine()) {
                                localFormId = AdvancedFormActivity.getLocalFormId(data);
                            } else {
                                localFormId = data.getLongExtra("localFormId", 0L);
                            }
                            if (localFormId == null || localFormId == 0) return;
                            // Action rejection: each rejectable spec among actionSpecIds gets its
                            // assignment for this work and parent marked rejected with the form
                            // id, time and employee.
                            for (Long actionSpecId1 : actionSpecIds) {
                                WorkActionSpec workActionSpec = actionListProvider.getById(actionSpecId1);
                                // A null rejectable flag counts as not rejectable.
                                if (workActionSpec.getRejectable() != null && workActionSpec.getRejectable()) {
                                    final WorkActionAssignment workActionAssignment = assignmentRepo.getAssignment(dbSession, workActionSpec.getId(), workId, parentWorkId);
                                    // Specs with no assignment for this work and parent are
                                    // skipped silently.
                                    if(workActionAssignment!=null) {
                                        workActionAssignment.setRejected(true);
                                        workActionAssignment.setRejectedTime(new Date());
                                        // The assignment's mandatory flag is overwritten from the
                                        // spec in both directions.
                                        if (workActionSpec.isMandatory()) {
                                            workActionAssignment.setMandatory(true);
                                        } else {
                                            workActionAssignment.setMandatory(false);
                                        }
                                        workActionAssignment.setRejectionFormId(localFormId);
                                        workActionAssignment.setRejectedBy(preferences.getLong("employeeId"));
                                        assignmentRepo.saveAssignment(dbSession, workActionAssignment, null);
                                        // Status and completion are recomputed after each saved
                                        // assignment, so several rejectable specs cause several
                                        // recomputations.
                                        workService.updateWorkStatus(dbSession, approvalService, currentWork.getLocalWorkId(), currentWork, false);
                                        workService.updateWorkCompletion(dbSession, approvalService, currentWork.getLocalWorkId(), currentWork);
                                    }
                                }
                            }
                            refreshAfterSave();
                        } else {
                            // Ordinary action completion needs both a form id and an action spec
                            // id; either being null or 0 ends handling before anything is written.
                            Long localFormId;
                            Long actionSpecId;
                            if (preferences.isModernFormEngine()) {
                                localFormId = AdvancedFormActivity.getLocalFormId(data);
                                actionSpecId = AdvancedFormActivity.getActionSpecId(data);
                            } else {
                                localFormId = data.getLongExtra("localFormId", 0L);
                                actionSpecId = data.getLongExtra("action_spec_id", 0L);
                            }
                            if (localFormId == null || localFormId == 0) return;
                            if (actionSpecId == null || actionSpecId == 0) return;

                            completeWorkAction(dbSession, actionSpecId, localFormId, true, (LocationRecord)data.getSerializableExtra("location_details"));
                            // The checkInWork preference defaults to 0. If this work holds the
                            // check-in and a checkout configuration exists for its spec and
                            // action, a confirmation is shown when required; otherwise
                            // AppUtils.startCheckIn is called directly.
                            if (preferences.getLongOr("checkInWork",0L) == currentWork.getLocalId() && statusUpdater.hasConfiguration(workSpecId, actionSpecId)) {
                                if (statusUpdater.isConfirmationRequired(workSpecId, actionSpecId)) {
                                    showCheckOutConfirmation(hostActivity);
                                } else {
                                    AppUtils.startCheckIn(getApplicationContext(), null, false, true);
                                }
                            }
                            refreshAfterSave();
                            showActionHistory(dbSession);
                        }
                        // The database handle is read differently when the shared database is
                        // enabled. Either way, the commit only happens if a transaction is still
                        // open.
                        if (AppUtils.isSharedDatabaseEnabled()) {
                            if (dbSession.getDatabaseOrNull().inTransaction()) {
                                dbSession.setTransactionSuccessful();
                                dbSession.endTransaction();
                            }
                        } else {
                            if (dbSession.getDatabaseHandle().inTransaction()) {
                                dbSession.setTransactionSuccessful();
                                dbSession.endTransaction();
                            }
                        }
                        return;
                    // The action spec id defaults to 0 when the extra is absent; the captured
                    // location is stored with the status update.
                    case 5:
                        if (data != null) {
                            Long defaultActionSpecId = 0L;
                            LocationRecord checkInPoint = LocationCaptureActivity.getLocationFromIntent(data);
                            updateWorkStatusWithResult(!data.hasExtra("actionSpecId")?defaultActionSpecId:data.getLongExtra("actionSpecId",0L),0L, false, checkInPoint);
                            refreshAfterSave();
                        }
                        break;
                    // The type defaults to 1 and the work-sharing ids to null when their extras
                    // are missing. completeWork receives the session after its transaction has
                    // begun.
                    case 4:
                        if (data != null) {
                            int type = 1;
                            String workSharingIds = null;
                            LocationRecord checkOutPoint = LocationCaptureActivity.getLocationFromIntent(data);
                            if (data.hasExtra("type")) {
                                type = data.getIntExtra("type", 1);
                            }
                            if (data.hasExtra("workSharingEmpIds")) {
                                workSharingIds = data.getStringExtra("workSharingEmpIds");
                            }
                            if (dbSession == null)
                            {
                                dbSession = DatabaseManager.getInstance(getApplicationContext()).getSession();
                            }
                            dbSession.beginTransaction();
                            completeWork(dbSession,checkOutPoint, type, workSharingIds);
                        }
                        break;
                    // Attachment form result. If no mapping exists for the work and form, a new
                    // one is created, not deleted and marked dirty. It is saved in both cases and
                    // the attachment list is refreshed.
                    case 3: {
                        Long localFormId;
                        Long formWorkId;
                        if (preferences.isModernFormEngine()) {
                            localFormId = AdvancedFormActivity.getLocalFormId(data);
                            formWorkId = AdvancedFormActivity.getWorkId(data);
                        } else {
                            localFormId = data.getLongExtra("localFormId", 0L);
                            formWorkId = data.getLongExtra("workId", 0L);
                        }
                        if (localFormId != null && localFormId != 0L) {
                            if (localFormId != null && localFormId != 0L) {
                                refreshAfterSave();
                                WorkAttachmentsFormMappingDto mapping = attachmentRepository.getMapping(formWorkId, localFormId);
                                if (mapping == null) {
                                    mapping = new WorkAttachmentsFormMappingDto();
                                    mapping.setLocalFormId(localFormId);
                                    mapping.setWorkId(formWorkId);
                                    mapping.setDeleted(false);
                                    mapping.setDirty(true);
                                }
                                attachmentRepository.save(mapping);
                                refreshAttachments();
                                return;
                            }
                            refreshAttachments();
                        }
                        break;
                    }
                    // Forwards the captured location, neighbouring cells and force flag to
                    // AppUtils.startLocationCheck with code 1202, the code handled by the next
                    // case.
                    case 2200: {
                        LocationRecord mylocation = LocationCaptureActivity.getLocationFromIntent(data);
                        ArrayList<NeighboringCellInfoDto> neighboringCells = LocationCaptureActivity.getNeighboringCellsFromIntent(data);
                        boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
                        AppUtils.startLocationCheck(LocationCaptureActivity.getLocalCustomerIdFromIntent(data), null, activityCallback, this, forceCheckIn, mylocation, neighboringCells, 1202);
                        break;
                    }
                    // Second stage of the location check: the same data goes to
                    // startLocationCheckWithOptions with the extra options set to false or null.
                    case 1202: {
                        LocationRecord mylocation = LocationCaptureActivity.getLocationFromIntent(data);
                        ArrayList<NeighboringCellInfoDto> neighboringCells = LocationCaptureActivity.getNeighboringCellsFromIntent(data);
                        boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
                        AppUtils.startLocationCheckWithOptions(LocationCaptureActivity.getLocalCustomerIdFromIntent(data), null, activityCallback, this, forceCheckIn, mylocation, neighboringCells, false, null, false, null, false, null);
                        break;
                    }

                    // Result of the location capture that onCheckedChanged starts. The callback
                    // object's action, compared ignoring case, picks the follow-up. A location
                    // from the captured record takes precedence over the parcelable location
                    // extra.
                    case 1001:
                        if (data != null) {
                            CurrentLocationCallback callbackObject = (CurrentLocationCallback) data.getSerializableExtra("object");
                            LocationRecord locationRecord;
                            Location location = (Location) data.getParcelableExtra("location");
                            // Adding a work action needs a confirmation; if
                            // AppUtils.confirmPerformAction returns false, nothing is synced.
                            if (callbackObject != null && "performAddWorkAction".equalsIgnoreCase(callbackObject.getAction())) {
                                locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                                if (locationRecord != null)
                                    location = locationRecord.toLocation();
                                if (!AppUtils.confirmPerformAction(" to perform this action.", this, callbackObject.getLocalId(), activityCallback,
                                        "performAddWorkAction", callbackObject.getPayload(), location, callbackObject, this)) {
                                    return;
                                }
                                onSyncRequested("performAddWorkAction", callbackObject.getPayload(), false, false, null);
                            } else if (callbackObject != null && "work_checkin_action".equalsIgnoreCase(callbackObject.getAction()) && data != null) {
                                locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                                if (locationRecord != null) {
                                    location = locationRecord.toLocation();
                                }
                                if (callbackObject != null) {
                                    AppUtils.sendCallbackAction(callbackObject.getMessage(), callbackObject.getLocalId(), hostActivity, callback, callbackObject.getAction(),
                                            callbackObject.getPayload(), location, callbackObject, true);
                                } else {
                                    Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + callbackObject, Toast.LENGTH_LONG).show();
                                }
                            } else if (callbackObject != null && "checkin_action".equalsIgnoreCase(callbackObject.getAction())) {

                                locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                                if (locationRecord != null)
                                    location = locationRecord.toLocation();
                                if (!AppUtils.confirmPerformAction(" to perform this action.", this, callbackObject.getLocalId(), activityCallback,
                                        "performAddWorkAction", callbackObject.getPayload(), location, callbackObject, this)) {
                                    return;
                                }
                                onSyncRequested("performAddWorkAction", callbackObject.getPayload(), false, false, null);
                            } else {
                                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + callbackObject, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    // Entity check-in: the extras are unpacked and the form spec id is turned into
                    // its unique id before AppUtils.startEntityCheckIn.
                    case 445:
                        if (data != null) {
                            Long localWorkId = data.getLongExtra("localWorkId", 0L);
                            EntityRecord entity = (EntityRecord) data.getSerializableExtra("entity");
                            String checkInReason = data.getStringExtra("checkInReason");
                            Boolean isForceCheckIn = data.getBooleanExtra("isForceCheckIn", false);
                            // getExtras() is dereferenced directly, which is safe only because
                            // data was checked non-null above.
                            Location location = (Location) data.getExtras().getParcelable("location");
                            String action = data.getStringExtra("action");
                            AppConstants.ActionMode actionMode = (AppConstants.ActionMode) data.getSerializableExtra("action_mode");
                            Long formSpecId = data.getLongExtra("formSpecId", 0L);
                            Long formSpecUniqueId = formRepository.getUniqueId(formSpecId);
                            AppUtils.startEntityCheckIn(hostActivity, localWorkId, entity, checkInReason, isForceCheckIn, location, action, formSpecUniqueId);
                        }
                        break;
                    default:
                        break;
                }
        } else if (resultCode == 1) {
            if (requestCode == 1) {
                if (data != null && data.getBooleanExtra("NeedToLaunchFormAgainWithEditAction", false)) {
                    if (AdvancedFormActivity.hasFormExtras(data)) {
                        Long actionSpecId = AdvancedFormActivity.getActionSpecId(data);
                        Intent intent = AdvancedFormActivity.buildOpenFormIntent(this, AdvancedFormActivity.getLocalFormId(data).longValue(), actionSpecId.longValue(), workId, currentWork.getWorkSpecId(), false,
                                AppConstants.FormMode.EDIT, isDirty2);

                        startActivityForResult(intent, 1);
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED && (requestCode == 4 || requestCode == 5)) {
            Toast.makeText(getApplicationContext(), "Location not found", Toast.LENGTH_LONG).show();
        } else if (checkInSwitch != null) {
            checkInSwitch.setEnabled(true);
        }
    }

    /**
     * Routes the attachment button's click to the attachment dialog.
     */
    public void onAddAttachmentButAtonClick(View view) {
        showAddAttachmentDialog();
    }

    /**
     * In read-only mode with a visible form, checks the form fragment for unsaved changes. It asks
     * for confirmation when there are changes and otherwise calls exitWorkScreen. Every other
     * state falls through to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (isReadOnly && currentWork != null && currentWork.isFormVisible()) {
            TrackingController formEditFragment = getFormEditFragment();
            // A missing fragment counts as having no unsaved changes.
            boolean isDirty = formEditFragment != null ? formEditFragment.hasUnsavedChanges() : false;
            if (isReadOnly && isDirty) {
                ConfirmDialogFragment.newInstance(R.string.alert_dialog_title).k3(f1(), "dialog");
            } else {
                exitWorkScreen();
            }
        } else {
        super.onBackPressed();
    }
    }

    /**
     * Handles toggles of the check-in switch. Checking in, with another work already checked in,
     * asks to move the check-in here. Checking in otherwise asks a plain confirmation, and
     * unchecking asks to check out. Depending on the accuracy preference and needLatLongCheck,
     * check-in then starts location capture (result 1001), opens a location dialog or sends the
     * callback directly.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(compoundButton.getId() == R.id.workCheckInCheckOut) {
            String message = null;
            // Disabled at once to block repeated toggles; onActivityResult re-enables it on its
            // fallback branch.
            compoundButton.setEnabled(false);
            Long workLocalId = workId;
            // A latitude/longitude capture is needed only when the check-in feature is enabled.
            final boolean needLatLongCheck = checkInFeatureEnabled;
            boolean needLocationEnabledCheck = preferences.getBoolean("locationMandatoryCheckForWork", false);
            // When location is off but needed, the user is prompted. The switch is then reverted
            // with its listener detached, so the revert does not re-enter this method.
            if (!AppUtils.checkLocationEnabled(this, false) && (needLatLongCheck || needLocationEnabledCheck))
            {
                   AppUtils.checkLocationEnabled(this, true);
                   checkInSwitch.setOnCheckedChangeListener(null);
                   checkInSwitch.setChecked(!checkInSwitch.isChecked());
                   checkInSwitch.setOnCheckedChangeListener(this);
            } else if (AppUtils.isNetworkConnected(hostActivity)) {
                    Long currentCheckInWork = preferences.getLong("checkInWork");
                    // The stored check-in id defaults to 0 for the lookup, so no stored check-in
                    // normally gives no work.
                    Work work = workService.getWorkByLocalId(preferences.getLongOr("checkInWork", 0L));
                    if (checkInSwitch.isChecked()) {
                        if (currentCheckInWork != null && work != null && !AppUtils.isSameWork((currentCheckInWork), (workLocalId))) {
                            final String previousWorkName = workService.getWorkName(work.getLocalId());
                            final String workName = workService.getWorkName(workLocalId);
                            message = hostActivity.getString(R.string.work_check_out_dialog)+" "+(previousWorkName == null ? " previous work" : previousWorkName)
                                    + " " + hostActivity.getString(R.string.work_check_in_to) + " "
                                    + (workName == null ? " this work" : workName) + "?";
                            if (AppUtils.isConfirmedForAction(hostActivity, 7)) {
                                String accuracyMode = preferences.getStringOr("locServCheckInCheckOut", "1");
                                // Only accuracy mode "2" with needLatLongCheck starts
                                // LocationCaptureActivity directly; other modes with
                                // needLatLongCheck go through openCurrentLocationDialog.
                                if (accuracyMode.equals("2")) {
                                    if (needLatLongCheck) {
                                        Intent i = LocationCaptureActivity.createIntent(getApplicationContext());
                                        Bundle b = new Bundle();
                                        b.putBoolean("isLocationCheckMandatory", false);
                                        b.putBoolean("showDialog", false);
                                        b.putBoolean("captureSelfie", false);
                                        b.putString("key_reqLocAccuracy",accuracyMode);
                                        b.putInt("currentAction", 9);
                                        ArrayList<LatLng> track = new ArrayList<LatLng>();
                                        // The work location is a "lat,lng" string. For example,
                                        // "12.5,77.25" becomes LatLng(12.5, 77.25). A value with
                                        // no comma or a non-numeric part throws.
                                        String locdta = workService.getWorkLocation(workId);
                                        if (locdta != null) {
                                            String[] cuurentlocDta = locdta.split(",");
                                            double currntlat = Double.parseDouble(cuurentlocDta[0]);
                                            double currntlng = Double.parseDouble(cuurentlocDta[1]);
                                            track.add(new LatLng(currntlat, currntlng));
                                        }
                                        b.putSerializable("LAT_LNG", track);
                                        b.putBoolean("saveAsDraft", false);
                                        // The callback object carries the message, work id and
                                        // work_checkin_action, so case 1001 can send the check-in
                                        // once the location is captured.
                                        CurrentLocationCallback callbackObject = new CurrentLocationCallback();
                                        callbackObject.setMessage(message);
                                        callbackObject.setLocalId(workLocalId);
                                        callbackObject.setAction("work_checkin_action");
                                        callbackObject.setPayload(null);
                                        i.putExtra("object", callbackObject);
                                        i.putExtras(b);
                                        // Returns without refreshing; the screen is refreshed
                                        // after the capture result is handled.
                                        startActivityForResult(i, 1001);
                                        return;
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }
                                } else {
                                    if (needLatLongCheck) {
                                        openCurrentLocationDialog(workLocalId, message, "work_checkin_action");
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }
                                }

                            } else {
                                // Declining the confirmation returns without refreshing.
                                return;
                            }

                        } else {

                            // No check-in is held elsewhere, so only a plain check-in confirmation
                            // is needed; the location steps below are the same as above.
                            final String workName = workService.getWorkName(workLocalId);
                            message = hostActivity.getString(R.string.work_check_in_dialog)+" " +
                                    (workName != null ? workName : "this work") + "?";
                            if (AppUtils.isConfirmed(hostActivity)) {
                                String accuracyMode = preferences.getStringOr("locServCheckInCheckOut", "1");
                                if (accuracyMode.equals("2")) {
                                    if (needLatLongCheck) {
                                        Intent i = LocationCaptureActivity.createIntent(getApplicationContext());
                                        Bundle b = new Bundle();
                                        b.putBoolean("isLocationCheckMandatory", false);
                                        b.putBoolean("showDialog", false);
                                        b.putBoolean("captureSelfie", false);
                                        b.putString("key_reqLocAccuracy",accuracyMode);
                                        b.putInt("currentAction", 9);
                                        ArrayList<LatLng> track = new ArrayList<LatLng>();
                                        String locdta = workService.getWorkLocation(workId);
                                        if (locdta != null) {
                                            String[] cuurentlocDta = locdta.split(",");
                                            double currntlat = Double.parseDouble(cuurentlocDta[0]);
                                            double currntlng = Double.parseDouble(cuurentlocDta[1]);
                                            track.add(new LatLng(currntlat, currntlng));
                                        }
                                        b.putSerializable("LAT_LNG", track);
                                        b.putBoolean("saveAsDraft", false);
                                        CurrentLocationCallback callbackObject = new CurrentLocationCallback();
                                        callbackObject.setMessage(message);
                                        callbackObject.setLocalId(workLocalId);
                                        callbackObject.setAction("work_checkin_action");
                                        callbackObject.setPayload(null);
                                        i.putExtra("object", callbackObject);
                                        i.putExtras(b);
                                        startActivityForResult(i, 1001);
                                        return;
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }
                                } else {
                                    if (needLatLongCheck) {
                                        openCurrentLocationDialog(workLocalId, message, "work_checkin_action");
                                    } else {
                                        AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkin_action", null, null, null, false);
                                    }

                                }
                            } else {
                                return;
                            }
                        }
                    } else {
                        // Check-out never captures a location; after confirmation it sends
                        // work_checkout_action directly.
                        final String workName = workService.getWorkName(workLocalId);
                        message = hostActivity.getString(R.string.work_check_out_dialog)+" " +
                                (workName != null ? workName : "this work") + "?";
                        if (AppUtils.isConfirmed(hostActivity)) {
                            AppUtils.sendCallbackAction(message, workLocalId, hostActivity, callback, "work_checkout_action", null, null, null, false);
                        } else {
                            return;
                        }
                    }
                    // Reached only after a callback was sent directly or a location dialog was
                    // opened.
                    refreshAfterSave();
            }
        }
    }

    /**
     * Runs once the client has connected: builds a location settings request around
     * locationRequest and submits it with googleApiClient, handing this activity to the returned
     * object.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationSettingsRequest.a_2 builder = new LocationSettingsRequest.a_2();
        builder.a(locationRequest);
        builder.c(true);
        com.google.android.gms.location.e_2.e.a(googleApiClient,
                builder.b()).e(this);
    }
}
