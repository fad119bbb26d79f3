/*
 * Lets a user move a work item to its next action. It works out which actions the work's current
 * status allows, filters them by the admin's conditions and form rules, and then either performs a
 * single allowed action at once or lists the choices in a dialog. Before an action runs, the code
 * checks GPS, the check-time dialog and customer check-in, or sends the user to location capture.
 * Results come back through onSyncRequested, startActivityForResult request codes 1001 and 2200,
 * and the AppUtils dialogs. Shared state is kept in instance fields: the current work, the DAOs
 * and the check-in flags.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import app.adapters.OnCheckChangeListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionConditionDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionSpecVisibilityConditionsDao;
import in.dorsanex.effortplus.dao.WorkAttachmentFormMappingDao;
import in.dorsanex.effortplus.dao.WorkDao;
import in.dorsanex.effortplus.dao.WorkNextActionSpecConditionDao;
import in.dorsanex.effortplus.dao.WorkNextActionStore;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditionsDto2;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkActivity extends BaseActivity implements WorkSyncListener, NavigationListener, WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks,
        OnCheckChangeListener {
    /**
     * Static, so the value is shared by every WorkActivity instance.
     */
    private static String lastActionTag;
    /**
     * Static flag set when a single next action is blocked because GPS is off. It outlives this
     * activity instance.
     */
    private static boolean pendingGpsEnable;
    private Double lastLatitude;
    /**
     * Turns the work's form id into the local id that is passed on as the customer id. It also
     * reads the customer selector field of the work's form.
     */
    private FieldsDao attachmentManager;
    private Double lastLongitude;
    /**
     * When false, showActionDialog builds no dialog and calls setupActionList instead.
     */
    private boolean actionPopupEnabled;
    private boolean workChanged;
    /**
     * Must be checked before any action runs when both checkInFeatureEnabled and checkInRequired
     * are true.
     */
    private SwitchCompat checkInSwitch;
    private boolean checkInRequired;
    private String lastAttachmentId;
    private Work originalWork;
    /**
     * Passed to the AppUtils check-in and switch-customer dialogs so they can call back when they
     * finish.
     */
    WorkSyncListener activityCallback;
    /**
     * The work whose next actions are computed. If it is null, showActionDialog only logs a
     * warning.
     */
    private Work currentWork;
    private WorkHistoryFragment historyFragment;
    private WorkAttachmentsFragment attachmentsFragment;
    private TextView statusTextView;
    /**
     * Settings read here: showNextActionPopUp, checkInCustomer and locServCheckInCheckOut.
     */
    private SettingsStore preferences;
    private LinearLayout actionsContainer;
    private FormRepository actionRepository;
    private WorkSpecRepository approvalService;
    private WorkActionSpecDao actionListProvider;
    /**
     * Gives the current WorkStatusDto of a work and whether a work is completed. The subtask
     * conditions rely on the second.
     */
    private WorkStatusStore actionSpecRepository;
    /**
     * Supplies the next actions allowed after a given action spec for a work.
     */
    private WorkNextActionStore actionProvider;
    private LinearLayout attachmentsLayout;
    private TextView headerTextView;
    private WorkAttachmentFormMappingDao attachmentRepository;
    /**
     * Runs the form-rule check for each candidate action. It also gives the work's form id, its
     * stored "lat,lng" location and its subtasks.
     */
    private WorkDao workService;
    private FieldSpecDao fieldSpecDao;
    private Button submitButton;
    /**
     * Gives the error message shown when no candidate action passes the form rules.
     */
    private WorkActionSpecVisibilityConditionsDao ruleMessageProvider;
    private boolean checkInFeatureEnabled;
    private WorkActionInvitationDao invitationDao;
    private boolean formsLoaded;
    private String draftActionName;
    private CollapsingToolbarLayout collapsingToolbar;
    private Button actionButton;
    /**
     * Set on every showActionDialog call from the showNextActionPopUp setting. When true, the
     * dialog is shown even for a single action.
     */
    private boolean isDirty;
    /**
     * Used as the Context for the GPS check, the check-time dialog and the customer lookups.
     */
    private WorkActivity hostActivity;
    private String actionLabel;
    /**
     * Tells whether an action can be sent to an external user to perform.
     */
    private WorkActionConditionDao offlineWorkPolicy;
    private FormToWorkAutoFillMappingDao ruleDetailService;
    private String attachmentLabel;
    /**
     * Selects the customer check-in flow when a single action is performed directly.
     */
    private boolean checkInMode;
    boolean refreshPending;
    private CheckoutConfigurationDao statusUpdater;
    /**
     * Local id used to look up the work's form id and its stored location.
     */
    private long workId;
    private long lastSyncTime;
    private long startTime;
    private long endTime;
    private long selectedTime;
    private Long lastAttachmentFormId;
    /**
     * Reset to false on every dialog build. It becomes true only when the current action's form is
     * still a draft, which changes the dialog heading.
     */
    boolean draftEditMode;

    /**
     * Dismisses and clears progressDialog when the sync-done broadcast arrives. Clearing it means
     * a later broadcast finds nothing to dismiss.
     */
    class SyncDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action string, the null check and isShowing must all match. Any exception is
                // swallowed, so a failed dismiss never reaches the caller.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) &&
                        progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The dialog content is inflated with a null parent because AlertDialog.setView attaches it
     * later.
     */
    @SuppressLint("InflateParams")
    void showActionDialog() {
        if (currentWork == null) {
            Log.w("WorkActivity", "currentWork IN NULL");
        } else {
            if (!actionPopupEnabled) {
                // With the popup turned off, the method does nothing else.
                setupActionList();
            } else {
                if (currentWork != null) {
                    draftEditMode = false;
                    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    // The inflated ScrollView is the dialog content. Its child with id "parent"
                    // receives the action buttons or the rule-name rows.
                    ScrollView contentView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_actions, null);
                    LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.parent);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The lists hold, in order: actionSpecs, the candidates; actionSpecsTrue, the
                    // candidates that pass the conditions; actionSpecsSkip, those that also pass
                    // the form rules; and ruleNames, the rule names of candidates that have
                    // conditions.
                    List<WorkActionSpec> actionSpecs = new ArrayList<>();
                    List<WorkActionSpec> actionSpecsTrue = new ArrayList<WorkActionSpec>();
                    List<WorkActionSpec> actionSpecsSkip = new ArrayList<WorkActionSpec>();
                    List<String> ruleNames = new ArrayList<String>();
                    final WorkStatusDto currentWorkStatus = actionSpecRepository.getByLocalWorkId(currentWork.getLocalId());
                    Form currentForm = null;
                    // The action form is loaded only when the status points to one. It stays null
                    // otherwise, and several checks below treat null as "not submitted".
                    if (currentWorkStatus != null && currentWorkStatus.getLocalFormId() != null) {

                        currentForm = actionRepository.getForm(currentWorkStatus.getLocalFormId());
                    }
                    if (currentWorkStatus != null && currentWorkStatus.getActionSpecId() != null) {

                        WorkActionSpec workActionSpec = actionListProvider.getActionSpec(currentWorkStatus.getActionSpecId());
                        // Next actions are offered when the current action has no form, or when
                        // its form exists and is not a draft (getDraft false or null). Otherwise
                        // the user is kept on the current action.
                        if ((workActionSpec != null && workActionSpec.getFormSpecUniqueId() == null) || (workActionSpec != null && workActionSpec.getFormSpecUniqueId() != null && currentWorkStatus.getLocalFormId() != null && (currentForm != null && ((currentForm.getDraft() != null && !currentForm.getDraft()) || currentForm.getDraft() == null)))) {
                            actionSpecs = actionProvider.getNextActionsFiltered(currentWorkStatus.getActionSpecId(), currentWork.getLocalId());
                        } else {
                            if (workActionSpec != null) {
                                // Only a draft form sets draftEditMode. A form that is missing
                                // leaves it false, but the current action is still the only
                                // candidate.
                                draftEditMode = ((workActionSpec.getFormSpecUniqueId() != null && currentForm != null) && (currentForm.getDraft() != null && currentForm.getDraft())) ? true : false;
                                actionSpecs.add(workActionSpec);
                            }
                        }
                    } else {
                        // A status without an action spec means the work has not started. Its
                        // candidates are then the start-state actions of the work spec.
                        if (currentWorkStatus.getWorkSpecId() != null) {
                            actionSpecs = actionListProvider.getStartStateSpecs(currentWorkStatus.getWorkSpecId());
                        }
                    }
                    // Conditions are checked only after a submitted, non-draft action form exists.
                    // Start states and draft cases skip this and keep every candidate.
                    if (currentWorkStatus != null && currentWorkStatus.getActionSpecId() != null && (actionSpecs != null && actionSpecs.size() > 0) && currentWorkStatus.getLocalFormId() != null && (currentForm != null && ((currentForm.getDraft() != null && !currentForm.getDraft()) || currentForm.getDraft() == null))) {
                        // Each DAO is got through getInstance with the application context. This
                        // fieldSpecDao is a local that hides the field of the same name.
                        WorkNextActionSpecConditionDao dao = WorkNextActionSpecConditionDao.getInstance(getApplicationContext());
                        WorkActionSpecVisibilityConditionsDao visibilityConditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(getApplicationContext());
                        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(getApplicationContext());
                        FieldsDao fieldsDao = FieldsDao.getInstance(getApplicationContext());
                        for (int q = 0; q < actionSpecs.size(); q++) {
                            // Conditions are looked up for the pair of the current action and this
                            // candidate. A candidate with no conditions goes straight into
                            // actionSpecsTrue.
                            ArrayList<WorkNextActionSpecConditionsDto2> nextActionSpecConditions = dao.findByActionAndNextSpec(currentWorkStatus.getActionSpecId(), actionSpecs.get(q).getId());
                            visibilityConditionsDao.getVisibilityConditions(currentWorkStatus.getActionSpecId());
                            boolean failed = false;
                            if (nextActionSpecConditions != null && nextActionSpecConditions.size() > 0) {
                                ruleNames.add(actionSpecs.get(q).getRuleName());
                                // Despite its name, "failed" holds whether the candidate passes.
                                // It starts false for OR (conjunction 0) and true for AND (1).
                                // Then each condition applies the same operator. For example, with
                                // two AND conditions where the second fails: true && true, then
                                // true && false, gives false, so the candidate is dropped.
                                failed = nextActionSpecConditions.get(0).getFieldConjunction() == 0 ? false : true;
                                for (int j = 0; j < nextActionSpecConditions.size(); j++) {
                                    WorkNextActionSpecConditionsDto2 conditionsDto = nextActionSpecConditions.get(j);
                                    // Field type 0 with condition -1 is a subtask condition. Its
                                    // target expression is parsed as a number, and a non-numeric
                                    // value throws NumberFormatException.
                                    if (conditionsDto.getFieldType() == 0 && conditionsDto.getFieldCondition() == -1) {
                                        Long subAction = Long.parseLong(conditionsDto.getTargetFieldExpression());
                                        List<HashMap<String, Object>> subTasks = null;
                                        // An unsynced work (null remote id) is looked up with
                                        // remote id 0.
                                        Long remoteIds = currentWork.getRemoteId() == null ? Long.valueOf(0) : currentWork.getRemoteId();
                                        subTasks = workService.getSubTaskWorkNames(subAction, currentWork.getLocalWorkId(), remoteIds);
                                        // The subtask condition passes only if every subtask's
                                        // localWorkId is completed. If subTasks is null, the
                                        // running result is left unchanged.
                                        boolean subTaskMatched = true;
                                        if (subTasks != null) {
                                            for (int k = 0; k < subTasks.size(); k++) {
                                                Long localWorkId = Long.parseLong(subTasks.get(k).get("localWorkId").toString());
                                                if (!actionSpecRepository.isCompleted(localWorkId))
                                                    subTaskMatched = false;
                                            }
                                            if (conditionsDto.getFieldConjunction() == 0) {
                                                failed = failed || subTaskMatched;
                                            } else {
                                                failed = failed && subTaskMatched;
                                            }
                                        }

                                    } else if (conditionsDto.getFieldType() == 1) {
                                        // The field is looked up by selector in the form spec of
                                        // the current action's form. When getWorkOrActionField is
                                        // 1, it is looked up in the work's own form instead.
                                        FieldSpec fieldSpec = fieldSpecDao.findBySelector(actionRepository.getFormSpecIdByFormId(currentWorkStatus.getLocalFormId()), conditionsDto.getTargetFieldExpression());
                                        FormField formField = fieldSpec != null ? fieldsDao.findFieldBySpecId(currentWorkStatus.getLocalFormId(), fieldSpec.getFieldSpecId()) : null;
                                        if (conditionsDto.getWorkOrActionField() != null && conditionsDto.getWorkOrActionField() == 1) {
                                            fieldSpec = fieldSpecDao.findBySelector(actionRepository.getFormSpecIdByFormId(currentWork.getLocalFormId()), conditionsDto.getTargetFieldExpression());
                                            if (fieldSpec != null) {
                                                formField = fieldsDao.findFieldBySpecId(currentWork.getLocalFormId(), fieldSpec.getFieldSpecId());
                                            }
                                        }
                                        if (formField != null) {
                                            // AppUtils.matchesCondition compares the field's local
                                            // and remote values with the condition, using the
                                            // field spec's type.
                                            boolean thisPass = AppUtils.matchesCondition(formField.getLocalValue(), formField.getRemoteValue(), fieldSpec.getFieldType(), conditionsDto);
                                            if (conditionsDto.getFieldConjunction() == 0) {
                                                failed = failed || thisPass;
                                            } else {
                                                failed = failed && thisPass;
                                            }
                                        } else {
                                            // A missing field makes an AND group fail outright.
                                            // For an OR group it leaves the result unchanged.
                                            if (conditionsDto.getFieldConjunction() == 1) {
                                                failed = false;
                                            }
                                        }
                                    }
                                }
                                if (failed) {
                                    actionSpecsTrue.add(actionSpecs.get(q));
                                }

                            } else {
                                actionSpecsTrue.add(actionSpecs.get(q));
                            }
                        }
                    } else {
                        // Here actionSpecsTrue is the same list object as actionSpecs, so clearing
                        // one below clears the other.
                        actionSpecsTrue = actionSpecs;
                    }
                    boolean actionError = false;
                    List<Long> ruleIds = new ArrayList<>();
                    if (actionSpecsTrue != null && actionSpecsTrue.size() > 0) {
                        for (WorkActionSpec w : actionSpecsTrue) {
                            // The form-rule check is run on every passing candidate, and only
                            // those that pass are kept. Each id is also recorded in ruleIds so an
                            // error message can be found if none pass.
                            if (workService.checkFormRulesDefault(w, currentWork)) {
                                actionSpecsSkip.add(w);
                            }
                            ruleIds.add(w.getId());
                        }
                    }
                    // actionError marks that there were candidates, or none at all, yet none
                    // passed the form rules. The error branch at the end checks that ruleIds is
                    // not empty.
                    if (actionSpecsSkip.size() == 0)
                        actionError = true;

                    // Both branches empty actionSpecsTrue. When nothing passed, actionSpecsSkip is
                    // replaced with that emptied list, so it is never null below.
                    if (actionSpecsSkip.size() > 0) {
                        actionSpecsTrue.clear();
                    } else {
                        actionSpecsTrue.clear();
                        actionSpecsSkip = actionSpecsTrue;
                    }

                    Long formId = workService.getFormIdOf(workId);
                    // The value got from the work's form id is what the check-in calls below treat
                    // as the local customer id.
                    final Long localForm = attachmentManager.getLocalLongValue(formId);
                    isDirty = preferences.getBoolean("showNextActionPopUp", false);
                    // A single next action is performed right away unless the popup is forced or it can go to an external user.
                    if (!isDirty && actionSpecsSkip.size() == 1
                            && (((WorkActionSpec) actionListProvider.getActionSpecsById(actionSpecsSkip.get(0).getId()).get(0)).getWorkActionActionableType() != null
                            && ((WorkActionSpec) actionListProvider.getActionSpecsById(actionSpecsSkip.get(0).getId()).get(0)).getWorkActionActionableType() != 15
                            || !offlineWorkPolicy.canPerformActionByCustomer(actionSpecsSkip.get(0).getId()))) {
                        // Even a single allowed action is refused when the user cannot act on it
                        // or it is not part of the work spec. In that case a toast is shown and
                        // the submit button is greyed and disabled.
                        if (!currentWork.isActionableByCurrentUser(actionSpecsSkip.get(0).getId(), currentWork)
                                || !actionListProvider.existsForWorkSpec(actionSpecsSkip.get(0).getWorkSpecId(), actionSpecsSkip.get(0).getId())) {
                            Toast.makeText(getApplicationContext(), "You cannot perform '" + actionSpecsSkip.get(0).getName() + "'. Please contact your manager.",
                                    Toast.LENGTH_SHORT).show();
                            submitButton.setTextColor(Color.GRAY);
                            submitButton.setEnabled(false);
                            return;
                        }
                        // The form rules are checked again just before the action runs. If any
                        // fails, the method returns without a message.
                        for (WorkActionSpec spec : actionSpecsSkip) {
                            if (!workService.checkFormRulesDefault(spec, currentWork)) {
                                return;
                            }
                        }
                        final CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = new CheckInOutContinueOptionsDto();
                        checkInOutContinueOptionsDto.setWorkActionSpec(actionSpecsSkip.get(0));
                        checkInOutContinueOptionsDto.setWork(currentWork);
                        checkInOutContinueOptionsDto.setWorkStatusDto(currentWorkStatus);
                        // With GPS off, the method only sets the static pendingGpsEnable flag and
                        // stops.
                        if (!AppUtils.isGpsEnabled(hostActivity)) {
                            pendingGpsEnable = true;
                            return;
                        }
                        // When a check-time dialog is shown, the flow stops here. The options
                        // object and the "performAddWorkAction" tag travel with the dialog.
                        if (AppUtils.showCheckTimeDialog(hostActivity, localForm, null, "performAddWorkAction", checkInOutContinueOptionsDto)) {
                            return;
                        }
                        if (checkInMode) {
                            // With check-in both enabled and required, the check-in switch alone
                            // decides whether the action may run.
                            if (checkInFeatureEnabled == true && checkInRequired == true) {
                                if (checkInSwitch.isChecked()) {
                                    onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                } else if (!checkInSwitch.isChecked()) {
                                    Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                // The id of the customer the user is checked in to. A null value
                                // means no check-in at all.
                                Long checkedIn = preferences.getLong("checkInCustomer");
                                if (checkedIn != null && AppUtils.isCheckedInToCustomer(checkedIn, localForm)) {
                                    onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                } else {
                                    if (checkedIn == null) {
                                        // Setting value "2" sends the user to location capture
                                        // first. Any other value, "1" by default, uses the
                                        // check-time and check-in dialogs.
                                        String locService = preferences.getStringOr("locServCheckInCheckOut", "1");
                                        if (locService.equals("2")) {
                                            Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("isLocationCheckMandatory", false);
                                            bundle.putBoolean("showDialog", false);
                                            bundle.putBoolean("captureSelfie", false);
                                            bundle.putString("key_reqLocAccuracy", locService);
                                            // currentAction 8 and request code 1001 tell the
                                            // result handler that this capture comes from an
                                            // action. Here the callback action is
                                            // "checkin_action".
                                            bundle.putInt("currentAction", 8);
                                            bundle.putBoolean("saveAsDraft", false);
                                            ArrayList<LatLng> latLngs = new ArrayList<>();
                                            Long alternateForm = actionRepository.getFormSpecIdByFormId(currentWork.getLocalFormId());
                                            // If the work's form has a form spec, the expected
                                            // position is the coordinates of the customer chosen
                                            // in its customer selector field. Otherwise it is the
                                            // work's stored location.
                                            if (alternateForm != null && alternateForm > 0) {
                                                Long customerSpecId = fieldSpecDao.findIdBySkeletonAndForm(alternateForm, EffortProvider.ColumnIds.CUSTOMER_SELECTOR);
                                                if (customerSpecId != null && customerSpecId > 0) {
                                                    FormField customerField = attachmentManager.findFieldBySpecId(currentWork.getLocalFormId(), customerSpecId);
                                                    if (customerField != null && customerField.getLocalValue() != null && !TextUtils.isEmpty(customerField.getLocalValue())) {
                                                        Long localCustomerId = Long.parseLong(customerField.getLocalValue());
                                                        Customer customer = CustomerRepository.getInstance(hostActivity).getCustomerById(localCustomerId);
                                                        if (customer != null) {
                                                            if (customer.getLatitude() != null && customer.getLongitude() != null) {
                                                                double customerLat = customer.getLatitude();
                                                                double customerLng = customer.getLongitude();
                                                                LatLng latLng1 = new LatLng(customerLat, customerLng);
                                                                latLngs.add(latLng1);
                                                                // LAT_LNG is set only when the customer has both
                                                                // coordinates. Otherwise the capture starts with no
                                                                // target.
                                                                bundle.putSerializable("LAT_LNG", latLngs);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                String location = workService.getLocation(workId);
                                                if (location != null) {
                                                    // The stored location is "lat,lng". For example,
                                                    // "12.9,77.6" gives latitude 12.9 and longitude
                                                    // 77.6. LAT_LNG is always set in this branch, even
                                                    // as an empty list when there is no location.
                                                    String[] locations = location.split(",");
                                                    double wLat = Double.parseDouble(locations[0]);
                                                    double wLng = Double.parseDouble(locations[1]);
                                                    LatLng latLng1 = new LatLng(wLat, wLng);
                                                    latLngs.add(latLng1);
                                                }
                                                bundle.putSerializable("LAT_LNG", latLngs);
                                            }

                                            CurrentLocationCallback object = new CurrentLocationCallback();
                                            object.setTitle(null);
                                            object.setLocalCustomerId(localForm);
                                            object.setAction("checkin_action");
                                            object.setCheckInOutContinueOptionsDto(checkInOutContinueOptionsDto);
                                            intent.putExtra("object", object);
                                            intent.putExtras(bundle);
                                            startActivityForResult(intent, 1001);
                                            return;
                                        }
                                        // No location capture is needed here. The check-time
                                        // dialog is tried first, then validateCheckIn, and only if
                                        // both let it through does the action run.
                                        boolean checkInShown = AppUtils.showCheckTimeDialog(this, localForm, null, "checkin_action", checkInOutContinueOptionsDto);
                                        if (checkInShown) {
                                            return;
                                        }
                                        boolean checkInCustomer = AppUtils.validateCheckIn(" to perform this action.", this, localForm, activityCallback, "checkin_action", checkInOutContinueOptionsDto, null, null, this);
                                        if (!checkInCustomer) {
                                            return;
                                        }
                                        onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                        return;
                                    }
                                    CustomerRepository customerRepository = CustomerRepository.getInstance(hostActivity);
                                    // The user is checked in to a different customer. They are
                                    // asked to check out of that customer and into this work's
                                    // customer; the dialog uses request code 2200.
                                    Customer customerIn = customerRepository.getCustomerById(preferences.getLongOr("checkInCustomer", 0L));
                                    String customerNew = hostActivity.getString(R.string.check_out_of) + " " + customerIn.getCustomerName() + " " + hostActivity.getString(R.string.check_in_to) + " " + customerRepository.getCustomerById(localForm).getCustomerName();
                                    AppUtils.showSwitchCustomerDialog(hostActivity, activityCallback, customerNew, localForm, checkInOutContinueOptionsDto, 2200);
                                }
                            }
                        } else {
                            // Outside check-in mode, validateCheckIn runs only when
                            // checkInFeatureEnabled is false. With the feature on, the action runs
                            // right away.
                            if (!checkInFeatureEnabled && !AppUtils.validateCheckIn(" to perform this action.", this, localForm, activityCallback, "performAddWorkAction", checkInOutContinueOptionsDto, null, null, this)) {
                                return;
                            }
                            onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                        }
                    } else if (actionSpecsSkip != null && (isDirty ? actionSpecsSkip.size() > 0
                            : actionSpecsSkip.size() > 1 || actionSpecsSkip.size() == 1
                            && ((WorkActionSpec) actionListProvider.getActionSpecsById(actionSpecsSkip.get(0).getId()).get(0)).getWorkActionActionableType().intValue() == 15
                            && offlineWorkPolicy.canPerformActionByCustomer(actionSpecsSkip.get(0).getId().longValue()))) {

                        TextView heading = (TextView) (contentView.findViewById(R.id.heading));
                        TextView cancelButton = (TextView) (contentView.findViewById(R.id.cancelButton));
                        applyThemeTextColor(cancelButton);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling re-enables the submit button, which other paths may
                                // have disabled.
                                submitButton.setEnabled(true);
                                alertDialog.dismiss();
                            }
                        });

                        if (draftEditMode) {
                            // In draft mode the only candidate is the current action. The heading
                            // asks the user to finish its draft rather than choose a next action.
                            heading.setText("Please edit the draft " + draftActionName.toLowerCase() + " of the following action and save it to move to next action");
                        } else {
                            if (actionSpecsSkip.size() == 1) {
                                heading.setText("Are you sure you want to update action to: " + actionSpecsSkip.get(0).getName());
                            } else
                                heading.setText("Please select your next action:");
                        }

                        for (final WorkActionSpec spec : actionSpecsSkip) {
                            // An action the current user cannot perform gets no button. For an
                            // invited work the rules are still run, but the result is ignored.
                            boolean isActionable = currentWork.isActionableByCurrentUser(spec.getId(), currentWork);
                            Button button;
                            Button bFill;
                            if (isActionable) {
                                button = new Button(this);
                                int currentapiVersion = Build.VERSION.SDK_INT;
                                // setAllCaps exists only from API 14 (Ice Cream Sandwich), so it
                                // is guarded by the version check.
                                if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    button.setAllCaps(true);
                                }
                                button.setBackgroundResource(0);
                                button.setTextColor(getPrimaryColor());
                                // An action missing from the work spec stays clickable but is
                                // greyed. Its click handler then refuses it with a toast.
                                if (!actionListProvider.existsForWorkSpec(spec.getWorkSpecId(), spec.getId()))
                                    button.setTextColor(getResources().getColor(R.color.grey));

                                button.setPadding(15, 2, 15, 2);
                                button.setText(spec.getName());
                                button.setTag(spec);

                                bFill = new Button(this);
                                // A second button to send the action to an external user is set up
                                // only for type 15 actions that allow it. Its tag is set only in
                                // that case, which later decides whether it is added.
                                WorkActionSpec actionSpec = (WorkActionSpec) actionListProvider.getActionSpecsById(spec.getId()).get(0);
                                if (actionSpec != null && actionSpec.getWorkActionActionableType() != null && actionSpec.getWorkActionActionableType() == 15 && (offlineWorkPolicy.canPerformActionByCustomer(actionSpec.getId()))) {
                                    if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        bFill.setAllCaps(true);
                                    }
                                    bFill.setBackgroundResource(0);
                                    bFill.setTextColor(getPrimaryColor());
                                    bFill.setPadding(15, 2, 15, 2);
                                    bFill.setText("Send " + spec.getName() + " to external user");
                                    bFill.setTag(spec);
                                }
                            } else {
                                if (invitationDao.isInvited(currentWork.getLocalId())) {
                                    workService.checkFormRulesDefault(spec, currentWork);
                                }
                                continue;
                            }

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // The tag holds the same spec as the captured one. Permission
                                    // is checked again at click time in case it changed after the
                                    // dialog was built.
                                    WorkActionSpec thisSpec = (WorkActionSpec) view.getTag();
                                    boolean actionAuthorised = currentWork
                                            .isActionableByCurrentUser(thisSpec.getId(), currentWork) &&
                                            actionListProvider.existsForWorkSpec(thisSpec.getWorkSpecId(),
                                                    thisSpec.getId());
                                    if (actionAuthorised) {
                                        if (!workService.checkFormRulesDefault(spec, currentWork)) {
                                            return;
                                        }
                                        alertDialog.dismiss();
                                        final CheckInOutContinueOptionsDto checkInOutContinueOptionsDto = new CheckInOutContinueOptionsDto();
                                        checkInOutContinueOptionsDto.setWorkActionSpec(spec);
                                        checkInOutContinueOptionsDto.setWork(currentWork);
                                        checkInOutContinueOptionsDto.setWorkStatusDto(currentWorkStatus);
                                        boolean isGpsEnabled = AppUtils.isGpsEnabled(hostActivity);
                                        // Unlike the direct path, a click with GPS off returns
                                        // after dismissing the dialog and does not set
                                        // pendingGpsEnable.
                                        if (!isGpsEnabled) {
                                            return;
                                        }
                                        String locService = preferences.getStringOr("locServCheckInCheckOut", "1");
                                        preferences.getLong("checkInCustomer");
                                        // This mirrors the direct path's location capture. The
                                        // difference is that the callback action is
                                        // "performAddWorkAction", so after capture the chosen
                                        // action runs instead of a check-in.
                                        if (locService.equals("2")) {
                                            Intent intent = LocationCaptureActivity.createIntent(getApplicationContext());
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("isLocationCheckMandatory", false);
                                            bundle.putBoolean("showDialog", false);
                                            bundle.putBoolean("captureSelfie", false);
                                            bundle.putString("key_reqLocAccuracy", locService);
                                            bundle.putInt("currentAction", 8);
                                            bundle.putBoolean("saveAsDraft", false);
                                            ArrayList<LatLng> latLngs = new ArrayList<>();
                                            Long alternateForm = actionRepository.getFormSpecIdByFormId(currentWork.getLocalFormId());
                                            if (alternateForm != null && alternateForm > 0) {
                                                Long customerSpecId = fieldSpecDao.findIdBySkeletonAndForm(alternateForm, EffortProvider.ColumnIds.CUSTOMER_SELECTOR);
                                                if (customerSpecId != null && customerSpecId > 0) {
                                                    FormField customerField = attachmentManager.findFieldBySpecId(currentWork.getLocalFormId(), customerSpecId);
                                                    if (customerField != null && customerField.getLocalValue() != null && !TextUtils.isEmpty(customerField.getLocalValue())) {
                                                        Long localCustomerId = Long.parseLong(customerField.getLocalValue());
                                                        Customer customer = CustomerRepository.getInstance(hostActivity).getCustomerById(localCustomerId);
                                                        if (customer != null) {
                                                            if (customer.getLatitude() != null && customer.getLongitude() != null) {
                                                                double customerLat = customer.getLatitude();
                                                                double customerLng = customer.getLongitude();
                                                                LatLng latLng1 = new LatLng(customerLat, customerLng);
                                                                latLngs.add(latLng1);
                                                                bundle.putSerializable("LAT_LNG", latLngs);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                String location = workService.getLocation(workId);
                                                if (location != null) {
                                                    String[] locations = location.split(",");
                                                    double wLat = Double.parseDouble(locations[0]);
                                                    double wLng = Double.parseDouble(locations[1]);
                                                    LatLng latLng1 = new LatLng(wLat, wLng);
                                                    latLngs.add(latLng1);
                                                }
                                                bundle.putSerializable("LAT_LNG", latLngs);
                                            }

                                            CurrentLocationCallback object = new CurrentLocationCallback();
                                            object.setTitle(null);
                                            object.setLocalCustomerId(localForm);
                                            object.setAction("performAddWorkAction");
                                            object.setCheckInOutContinueOptionsDto(checkInOutContinueOptionsDto);
                                            intent.putExtra("object", object);
                                            intent.putExtras(bundle);
                                            startActivityForResult(intent, 1001);
                                            return;
                                        }
                                        boolean checkTimeShown = AppUtils.showCheckTimeDialog(hostActivity, localForm, null, "performAddWorkAction", checkInOutContinueOptionsDto);
                                        if (checkTimeShown) {
                                            return;
                                        }
                                        if (checkInFeatureEnabled == true && checkInRequired == true) {
                                            if (checkInSwitch.isChecked()) {
                                                onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                            } else if (!checkInSwitch.isChecked()) {
                                                Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                                                // When check-in is mandatory and the switch is off,
                                                // the tapped button is re-enabled after the toast.
                                                view.setEnabled(true);
                                                return;
                                            }
                                        } else {
                                            WorkActivity activity = WorkActivity.this;
                                            final boolean checkedTask = AppUtils.validateCheckIn(" to perform this action.", activity, localForm, activity.activityCallback, "performAddWorkAction", checkInOutContinueOptionsDto, null, null, activity);
                                            // The submit button is re-enabled before the check-in
                                            // result is used. It stays usable whether or not the
                                            // action proceeds.
                                            submitButton.setEnabled(true);
                                            if (!checkedTask) {
                                                return;
                                            }
                                            onSyncRequested("performAddWorkAction", checkInOutContinueOptionsDto, false, false, null);
                                        }
                                    } else {
                                        // An unauthorised tap greys and disables the submit button
                                        // and leaves the dialog open.
                                        submitButton.setTextColor(Color.GRAY);
                                        Toast.makeText(getApplicationContext(), "You cannot perform '" + thisSpec.getName() + "'. Please contact your manager.",
                                                Toast.LENGTH_SHORT).show();
                                        submitButton.setEnabled(false);
                                    }
                                }
                            });

                            bFill.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // Sending to an external user needs the work's server id, so
                                    // an unsynced work gets a toast instead. ExternalUserFillTask
                                    // receives the action id, the related condition id, the
                                    // assignee and the remote id.
                                    if (currentWork != null && currentWork.getRemoteId() != null) {
                                        WorkActionConditionDao conditionDao = WorkActionConditionDao.getInstance(getApplicationContext());
                                        WorkActionSpec thisSpec = (WorkActionSpec) bFill.getTag();
                                        Long currentWorkActionSpecId = conditionDao.findIdByActionSpecId(thisSpec.getId());
                                        new ExternalUserFillTask(thisSpec.getId(), currentWorkActionSpecId, currentWork.getAssignedTo(), currentWork.getRemoteId()).execute();
                                        alertDialog.dismiss();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Please sync the work first", Toast.LENGTH_LONG).show();
                                        submitButton.setEnabled(true);
                                        alertDialog.dismiss();
                                    }
                                }
                            });
                            linearLayout.addView(button);
                            // The external-user button is added only when its tag was set above.
                            if (bFill.getTag() != null) {
                                linearLayout.addView(bFill);
                            }
                            // The view is set and the dialog shown inside the loop. If no spec
                            // produced a button, the dialog is never shown.
                            alertDialog.setView(contentView);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    } else {
                        // No next action can be offered: show the rule's message or the failed rules.
                        TextView heading = (TextView) (contentView.findViewById(R.id.heading));
                        TextView cancelButton = (TextView) (contentView.findViewById(R.id.cancelButton));
                        applyThemeTextColor(cancelButton);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        // When candidates existed but none passed the form rules, the message
                        // comes from the first rule id that has a non-empty error message. For
                        // example, with ruleIds [5, 9], an empty message for 5 and "Fill X" for 9,
                        // the heading shows "Fill X". The generic text is used only if all are
                        // empty.
                        if (actionError && ruleIds.size() > 0) {
                            String errorMsg = "";
                            for (Long ruleId : ruleIds) {
                                errorMsg = ruleMessageProvider.getErrorMessage(ruleId);
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    break;
                                }
                            }
                            if (TextUtils.isEmpty(errorMsg)) {
                                errorMsg = "You can't perform the action as per the given rules by admin";
                            }
                            heading.setText(errorMsg);
                            alertDialog.setView(contentView);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                            return;
                        }
                        // Otherwise the heading says no next action is valid, and one row is added
                        // for each rule name collected from candidates that had conditions. A null
                        // name is shown as "Rule failed".
                        heading.setText(R.string.no_valid_next_action);
                        if (ruleNames.size() > 0) {
                            for (int q = 0; q < ruleNames.size(); q++) {
                                TextView ruleName = new TextView(this);
                                ruleName.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                        getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                        getResources().getDimensionPixelSize(R.dimen.dialog_margin),
                                        getResources().getDimensionPixelSize(R.dimen.dialog_margin));
                                ruleName.setTextAppearance(this, android.R.style.TextAppearance_Large);
                                ruleName.setGravity(Gravity.CENTER_HORIZONTAL);
                                if (ruleNames.get(q) != null) {
                                    ruleName.setText("" + ruleNames.get(q));
                                } else {
                                    ruleName.setText("Rule failed");
                                }
                                linearLayout.addView(ruleName);
                            }
                            // With no rule names, the heading is set but this dialog is never
                            // shown.
                            alertDialog.setView(contentView);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    }
                }
            }
        }
    }

}
