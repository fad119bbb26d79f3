/*
 * Runs the screen for filling in, saving and approving a form, and supplies the intents that open
 * it for editing or for a workflow view. The save dialog reads preferences, the form spec and the
 * workflow status to decide which save actions to offer. Each action then sets a few instance
 * flags and calls a shared save path, so those flags must be set before that call. saveFieldValues
 * writes a new entity record and its field values through one DatabaseWrapper, and each value is
 * tied to the entity saved just before it. Two broadcast receivers react to sync completion and to
 * download progress.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormStatusDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.ButtonStyle;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The form and the save choices are kept as instance state. The dialog's click handlers differ
 * only in which of these fields they set before they call onSaveFormClicked or saveFormWithChecks.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {
    /**
     * Null until the form exists locally. The save dialog checks it before it loads the saved form
     * or looks up its workflow status.
     */
    private Long localFormId;
    private Long remoteFormId;
    private Long localCustomerId;
    private boolean isForced;
    private boolean createdLocally;
    private ArrayList<Dialog> openDialogs;
    /**
     * Compared against the sign-in, sign-out and check-in actions to relabel the save button, and
     * against OPEN_WORKFLOW_FORM to decide whether workflow buttons are shown.
     */
    private FormController.FormAction actionMode;
    private FormSpecDao formSpecDao;
    private DownloadReceiver downloadReceiver;
    /**
     * Reads and writes the entity field values in saveFieldValues, including the lookups that
     * resolve which lead the new record points to.
     */
    private EntityFieldDao amountDao;
    private String formName2;
    private EmployeeDao configStore;
    private int activeTabIndex;
    /**
     * When true, the save dialog hides the "Save as draft" button even if drafts are allowed.
     */
    boolean isDraftSaved;
    private FormStatusDao formStatusDao;
    /**
     * When null, the whole workflow layout is hidden. Otherwise its flags pick exactly one button
     * layout, in a fixed order of priority.
     */
    private FormController.FieldOptions approvalOptions;
    /**
     * Set to true each time the save dialog is prepared.
     */
    private boolean hasLocalForms = false;
    /**
     * Set to true only by the "Save & new" handler, just before saving.
     */
    private boolean dataChanged = false;
    /**
     * Set to true only by the "Save & print" handler, just before saving.
     */
    private boolean isBusy = false;
    private FormRepository formDao;
    /**
     * Lowercased into the follow-up button labels, so it must be non-null whenever those buttons
     * are shown.
     */
    private String followUpWorkName;
    private String followUpJobName;
    /**
     * Set to true by every handler that includes "submit for approval", which marks an approval
     * save apart from a plain one.
     */
    private boolean imageChanged = false;
    List<Double> amounts = new ArrayList<>();
    private long formId;
    /**
     * Stamped with the current time just before any save, but only when form time tracking is
     * enabled and isFormLocked2 is true.
     */
    private long closedAtTime;
    private boolean isFormLocked2 = false;
    private HashMap<Integer, Long> childFormIds;
    private DatabaseWrapper dbTransaction;
    BroadcastReceiver downloadCompleteReceiver;
    private EntityDao actionHandler;
    /**
     * Set to true by the two follow-up job handlers before they save.
     */
    private boolean followUpJobRequested;
    private SettingsStore preferences;

    // Shows the save actions that fit the form, or saves at once when none of them is offered.
    private void showSaveOptionsDialog() {
        // This flag is set before reset() runs, on every path through this method, including the
        // direct save at the end.
        hasLocalForms = true;
        reset();
        // Missing preference defaults to false. When true, most buttons start hidden, and the
        // dialog is shown only if at least one action is still visible at the end; otherwise the
        // form is saved at once.
        final boolean alwaysShowConfirmDialog = preferences.getBoolean("showConfirmationDialogOnSave", false);
        boolean saveAndNewEnabled = formSpecDao.isSaveAndNewEnabled(formId);

        // The dialog is created before the listeners and held in a final variable so that each
        // click handler can dismiss it.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returns false, so the event is not consumed, only for the release of the back
                // key. Every other key event, including the back key press, returns true and is
                // consumed here.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }
                return true;
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        ScrollView dialogLayout = (ScrollView) inflater.inflate(R.layout.custom_dialog_for_form, null);
        TextView messageTv = (TextView) dialogLayout.findViewById(R.id.dialogTitle);
        // formName2 must be non-null here, since it is lowercased for the title.
        messageTv.setText("Select action for " + formName2.toLowerCase());
        final Button saveButton = (Button) dialogLayout.findViewById(R.id.formSaveButton);
        final Button saveAndNewButton = (Button) dialogLayout.findViewById(R.id.formSaveAndNewButton);
        final Button saveAsDraftButton = (Button) dialogLayout.findViewById(R.id.formSaveDraftButton);
        final Button saveAndSubmitForApprovalButton = (Button) dialogLayout.findViewById(R.id.formSaveWorkflowButton);
        final Button saveAndCreateFollowUpJobButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpJobButton);
        final Button saveAndCreateFollowUpWorkButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpWorkButton);
        final Button saveAndCreateFollowUpJobApprovalButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpJobAndCreateWorkflowButton);
        final Button saveAndCreateFollowUpWorkApprovalButton = (Button) dialogLayout.findViewById(R.id.formSaveFollowUpWorkAndCreateWorkflowButton);
        final Button discardButton = (Button) dialogLayout.findViewById(R.id.formDiscardButton);
        final Button saveAndPrintButton = (Button) dialogLayout.findViewById(R.id.formSaveAndPrint);
        // Every button is styled, even those that are hidden later, because visibility is decided
        // only after this point.
        styleTextView(saveButton);
        styleTextView(saveAsDraftButton);
        styleTextView(saveAndSubmitForApprovalButton);
        styleTextView(saveAndCreateFollowUpJobButton);
        styleTextView(saveAndCreateFollowUpWorkButton);
        styleTextView(saveAndCreateFollowUpJobApprovalButton);
        styleTextView(saveAndCreateFollowUpWorkApprovalButton);
        styleTextView(discardButton);
        styleTextView(saveAndNewButton);
        styleTextView(saveAndPrintButton);
        // These buttons are hidden first in confirm mode, but later steps can show some again. The
        // save button can be reshown by the draft, approval and final confirm checks, and discard
        // by the draft and online follow-up checks. Print is decided afresh by its own check
        // below.
        if (alwaysShowConfirmDialog) {
            saveButton.setVisibility(View.GONE);
            saveAndNewButton.setVisibility(View.GONE);
            saveAndCreateFollowUpJobButton.setVisibility(View.GONE);
            saveAndCreateFollowUpJobApprovalButton.setVisibility(View.GONE);
            discardButton.setVisibility(View.GONE);
            saveAndPrintButton.setVisibility(View.GONE);
        }
        // The saved form is loaded only for an existing local form, and only to tell whether it is
        // still a draft.
        Form savedForm=null;
        if (localFormId != null) {
            savedForm = formDao.getForm(localFormId);
        }

        // Sign-in, sign-out and check-in only relabel the save button. For them the draft relabel
        // below is never reached, even when a draft exists.
        if (actionMode == FormAction.FILL_SIGN_IN_FORM) {
            saveButton.setText("Sign-in");
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
        }
        else if (actionMode == FormAction.FILL_SIGN_OUT_FORM) {
            saveButton.setText("Sign-out");
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
        }
        else if (actionMode == FormAction.FILL_CHECK_IN_FORM) {
            saveButton.setText("Check-in");
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
        }
        else if (savedForm != null && savedForm.getDraft() != null && savedForm.getDraft()) {
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setText("Save as " + formName2.toLowerCase());
        }
        else{
            saveButton.setText("Save");
        }


        // "Save & new" needs all three: an editable form, no confirm mode and the spec's
        // permission. Failing any one of them hides it.
        if (canEditForm() && !alwaysShowConfirmDialog && saveAndNewEnabled) {
            saveAndNewButton.setVisibility(View.VISIBLE);
            saveAndNewButton.setText("Save & new");
        } else {
            saveAndNewButton.setVisibility(View.GONE);
        }
        // This check ignores confirm mode, so it overrides the earlier hiding. With form content
        // and both printer name and model non-empty, print is shown again even when confirmations
        // are on. An empty printer name hides it.
        if (hasFormContent() && !TextUtils.isEmpty(preferences.getString("printerName")) && !TextUtils
                .isEmpty(preferences.getString("printerModel"))) {
            saveAndPrintButton.setVisibility(View.VISIBLE);
            saveAndPrintButton.setText("Save & print");
        } else {
            saveAndPrintButton.setVisibility(View.GONE);
        }
        // In confirm mode, offering a draft also brings back the save and discard buttons, so a
        // draft is never the only choice on offer.
        if (canSaveDraft() && !isDraftSaved) {
            saveAsDraftButton.setVisibility(View.VISIBLE);
            saveAsDraftButton.setText("Save as draft");
            if (alwaysShowConfirmDialog){
                saveButton.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (alwaysShowConfirmDialog)discardButton.setVisibility(View.GONE);
            saveAsDraftButton.setVisibility(View.GONE);
        }
        // Submitting for approval and plain save are made exclusive here: when one is visible the
        // other is hidden.
        if (canSubmitForm2()) {
            saveAndSubmitForApprovalButton.setText("Save & submit for approval");
            if (localFormId != null) {
                // The workflow status is looked up by local form id. A status of -1 turns the
                // label into "Update & submit for approval". A completed value of 1 swaps back to
                // plain save. A null result leaves submit visible.
                WorkFlowStatusDao workFlowStatusDao = WorkFlowStatusDao.getInstance(getApplicationContext());
                ButtonStyle buttonStyle = workFlowStatusDao.findByLocalFormIdFromDefaultDb(localFormId);
                if (buttonStyle != null && buttonStyle.getStatus() == -1) {
                    saveAndSubmitForApprovalButton.setText("Update & submit for approval");
                }
                if (buttonStyle != null && buttonStyle.getCompleted() == 1) {
                    saveAndSubmitForApprovalButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                }
                else {
                    saveAndSubmitForApprovalButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                }
            }
            else {
                saveAndSubmitForApprovalButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);

            }
        } else {
            saveAndSubmitForApprovalButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        }
        // In confirm mode, the final save visibility is decided in order. Without approval, an
        // online form shows save and hides discard. Without approval, a draftable form shows save.
        // Any other case hides save, even if it was shown above.
        if ((alwaysShowConfirmDialog) && !canSubmitForm2() && isFormAvailableOnline()) {
            discardButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        } else if (alwaysShowConfirmDialog && canSaveDraft() && !canSubmitForm2()) {
            saveButton.setVisibility(View.VISIBLE);
        } else if (alwaysShowConfirmDialog){
            saveButton.setVisibility(View.GONE);
        }

        // Follow-up job actions are never offered in confirm mode. The final visibility check
        // below relies on that, since it leaves these two buttons out.
        if (isFormAvailableOffline() && !canSubmitForm2() && !alwaysShowConfirmDialog) {
            saveAndCreateFollowUpJobButton.setText("Save & create follow up " + followUpJobName.toLowerCase());
            saveAndCreateFollowUpJobButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpJobButton.setVisibility(View.GONE);
        }
        // Unlike the job variant, this button is allowed in confirm mode, and it also makes
        // discard visible.
        if (isFormAvailableOnline() && !canSubmitForm2()) {
            saveAndCreateFollowUpWorkButton.setText("Save & create follow up " + followUpWorkName.toLowerCase());
            saveAndCreateFollowUpWorkButton.setVisibility(View.VISIBLE);
            discardButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpWorkButton.setVisibility(View.GONE);
        }

        if (isFormAvailableOffline() && canSubmitForm2() && !alwaysShowConfirmDialog) {
            saveAndCreateFollowUpJobApprovalButton.setText("Save, submit for approval & create follow up " + followUpJobName.toLowerCase());
            saveAndCreateFollowUpJobApprovalButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpJobApprovalButton.setVisibility(View.GONE);
        }
        // Like the plain follow-up work button, this one is allowed in confirm mode and also makes
        // discard visible.
        if (isFormAvailableOnline() && canSubmitForm2()) {
            saveAndCreateFollowUpWorkApprovalButton.setText("Save, submit for approval & create follow up " + followUpWorkName.toLowerCase());
            saveAndCreateFollowUpWorkApprovalButton.setVisibility(View.VISIBLE);
            discardButton.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpWorkApprovalButton.setVisibility(View.GONE);
        }


        discardButton.setText("Discard");

        // This is the only handler that passes true to saveFormWithChecks, and unlike the others
        // it does not call clearLog.
        saveAsDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(true);
            }
        });
        // Plain save goes through onSaveFormClicked rather than saveFormWithChecks. A
        // JSONException there is only printed, and the dialog is already dismissed by then.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    resetFlags();
                    clearLog();
                    if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                        closedAtTime = System.currentTimeMillis();
                    try {
                        onSaveFormClicked();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        // Save & new differs from the other saveFormWithChecks paths only by setting dataChanged
        // to true first.
        saveAndNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                dataChanged=true;
                saveFormWithChecks(false);
            }
        });

        // Takes the same onSaveFormClicked path as plain save. Only imageChanged, set to true,
        // marks it as an approval save.
        saveAndSubmitForApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                imageChanged=true;
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                try {
                    onSaveFormClicked();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Combines followUpJobRequested with a non-draft save. The approval variant below sets
        // imageChanged as well.
        saveAndCreateFollowUpJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                followUpJobRequested = true;
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        // createdLocally set to true is what marks this path as a follow-up work save.
        saveAndCreateFollowUpWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                createdLocally = true;
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        saveAndCreateFollowUpJobApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                followUpJobRequested = true;
                imageChanged=true;
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        saveAndCreateFollowUpWorkApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                createdLocally = true;
                imageChanged=true;
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        // isBusy set to true is the only state that marks this as a print save.
        saveAndPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                clearLog();
                isBusy=true;
                if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                    closedAtTime = System.currentTimeMillis();
                saveFormWithChecks(false);
            }
        });
        // Discard does not save anything. It dismisses this dialog and opens a separate one.
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDiscardDialog();
            }
        });
        // Outside confirm mode the dialog is always shown. In confirm mode it is shown only if any
        // listed button is visible; the two follow-up job buttons are left out because they are
        // always hidden in that mode. If nothing is visible, the form is saved at once.
        if (!alwaysShowConfirmDialog) {
            dialog.setView(dialogLayout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (alwaysShowConfirmDialog && (saveButton.getVisibility() == View.VISIBLE || saveAndSubmitForApprovalButton.getVisibility() == View.VISIBLE || saveAsDraftButton.getVisibility() == View.VISIBLE || saveAndNewButton.getVisibility() == View.VISIBLE || saveAndCreateFollowUpWorkApprovalButton.getVisibility() == View.VISIBLE  || saveAndCreateFollowUpWorkButton.getVisibility() == View.VISIBLE || discardButton.getVisibility() == View.VISIBLE || saveAndPrintButton.getVisibility() == View.VISIBLE)) {
            // Whenever the dialog is shown in confirm mode, discard is forced visible, even where
            // earlier steps hid it.
            discardButton.setVisibility(View.VISIBLE);

            dialog.setView(dialogLayout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
       else {
            resetFlags();
            if(AppUtils.isFormTimeTrackingEnabled() && isFormLocked2)
                closedAtTime = System.currentTimeMillis();
            saveFormWithChecks(false);
        }
    }

    /**
     * The intent always opens in EDIT mode, on the latest version of the given spec rather than
     * the id passed in.
     */
    public static Intent createEditIntent(final Context context, final long formSpecId, final FormAction actionMode, Long localCustomerId, Long remoteCustomerId, boolean isForced) {
        final Intent intent = new Intent(context, AdvancedFormActivity.class);
        // longValue() unboxes the Long returned by getLatestVersionId, so the extra is stored as a
        // primitive long.
        intent.putExtra("formSpecId", FormSpecDao.getInstance(context.getApplicationContext()).getLatestVersionId(formSpecId).longValue());
        intent.putExtra("mode", FormController.ViewMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("is_forced", isForced);
        // A local customer id takes priority. The remote id is looked up only when no local id is
        // given, and the extra is added only when a local id results.
        if(localCustomerId == null && remoteCustomerId!=null){
            CustomerRepository customerDao = CustomerRepository.getInstance(context.getApplicationContext());
            localCustomerId = customerDao.getCustomerIdByRemoteId(remoteCustomerId);
        }
        if (localCustomerId != null) {
            intent.putExtra("localCustomerId", localCustomerId);
        }
        return intent;
    }



    /**
     * Runs a SaveFormTask with the draft flag and two null arguments. Nothing here waits for the
     * task, so callers get control back before it finishes.
     */
    private void saveInBackground(boolean isDraft) {
        SaveFormTask saveFormTask = new SaveFormTask(isDraft, null, null);
        saveFormTask.execute();
    }


    // Creates a new entity record for the employee and stores its field values.
    private void saveFieldValues(String empIdAsString, List<StringFieldsHolder> listOfFields, String empId, int index, DatabaseWrapper databaseWrapper) {
        // The holder at index supplies the lead id as its first text. A non-numeric value makes
        // Long.parseLong throw before anything is written.
        Long localLeadId = Long.parseLong(listOfFields.get(index).getFirstText());
        // When this lookup returns a value, the code searches for an entity matching
        // empIdAsString, that value and the holder's fourth text. If none matches, it falls back
        // to the same first-text id, so localLeadId changes only when a match is found.
        String valueToCheckIfsplitterLead = amountDao.getFieldValueForEntity(true, String.valueOf(localLeadId));
        if (valueToCheckIfsplitterLead != null) {
            Long localMasterLeadId = amountDao.findEntityIdByFieldPairForSpec(empIdAsString, valueToCheckIfsplitterLead,
                    listOfFields.get(index).getFourthText());
            if (localMasterLeadId == null) {
                localMasterLeadId = Long.parseLong(listOfFields.get(index).getFirstText());
            }
            localLeadId = localMasterLeadId;
        }
        // The new record has no remote id, status 0, is not deleted, and is marked dirty and
        // locally created.
        String entityId = null;
        EntityRecord crmLead = new EntityRecord();
        crmLead.setRemoteId(entityId);
        crmLead.setEmployeeId(Long.parseLong(empId));
        crmLead.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmLead.setDeleted(false);
        crmLead.setStatus(0);
        crmLead.setDirty(true);
        crmLead.setLocallyCreated(true);
        // The reference is copied from the resolved lead, which may be the matched entity instead
        // of the first-text id.
        String leadRef = actionHandler.getEntityReference(localLeadId);
        crmLead.setReference(leadRef);
        // Every field value below is keyed by getLastEntityId(). So this save must come first, and
        // no other entity may be saved in between.
        actionHandler.saveEntity(crmLead, databaseWrapper, null);

        AssignmentRecord crmEntityFieldValue = new AssignmentRecord();
        crmEntityFieldValue.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue.setLocalEntityId(actionHandler.getLastEntityId());
        crmEntityFieldValue.setEntityId(actionHandler.getLastEntityId());
        crmEntityFieldValue.setFieldSpecId(EffortProvider.ColumnIds.leadFieldSpecId);
        // Stores the resolved lead id as the local value. For example, a match to entity 42 stores
        // "42" even if the first text was another id.
        crmEntityFieldValue.setLocalValue(String.valueOf(localLeadId));
        amountDao.saveFieldValue(crmEntityFieldValue, databaseWrapper);

        AssignmentRecord crmEntityFieldValue2 = new AssignmentRecord();
        crmEntityFieldValue2.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue2.setEntityId(actionHandler.getLastEntityId());
        crmEntityFieldValue2.setLocalEntityId(actionHandler.getLastEntityId());
        crmEntityFieldValue2.setFieldSpecId(EffortProvider.ColumnIds.amountFieldSpecId);
        // The amount is parsed from the second text and written with two decimals; for example,
        // "12.5" becomes "12.50". Non-numeric text makes Double.valueOf throw.
        crmEntityFieldValue2.setRemoteValue(String.format("%.2f", Double.valueOf(listOfFields.get(index).getSecondText())));
        amountDao.saveFieldValue(crmEntityFieldValue2, databaseWrapper);

        AssignmentRecord crmEntityFieldValue3 = new AssignmentRecord();
        crmEntityFieldValue3.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue3.setEntityId(actionHandler.getLastEntityId());
        crmEntityFieldValue3.setFieldSpecId(EffortProvider.ColumnIds.employeeFieldSpecId);
        crmEntityFieldValue3.setLocalEntityId(actionHandler.getLastEntityId());
        // The local value is the employee's row id, found by empId, and the remote value is empId
        // itself.
        crmEntityFieldValue3.setLocalValue(configStore.getRowIdByEmpId(Long.parseLong(empId)) + "");
        crmEntityFieldValue3.setRemoteValue(empId);
        amountDao.saveFieldValue(crmEntityFieldValue3, databaseWrapper);

        AssignmentRecord crmEntityFieldValue4 = new AssignmentRecord();
        crmEntityFieldValue4.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
        crmEntityFieldValue4.setEntityId(actionHandler.getLastEntityId());
        crmEntityFieldValue4.setFieldSpecId(EffortProvider.ColumnIds.referenceFieldSpecId);
        crmEntityFieldValue4.setLocalEntityId(actionHandler.getLastEntityId());
        // The fourth text goes through Long.valueOf and back to text, so "007" is stored as "7",
        // and non-numeric text throws.
        crmEntityFieldValue4.setLocalValue(Long.valueOf(listOfFields.get(index).getFourthText()) + "");
        amountDao.saveFieldValue(crmEntityFieldValue4, databaseWrapper);

        // A unique id field is written only when getDistinctRemoteValue returns a non-empty value.
        String leadUniqueId = amountDao.getDistinctRemoteValue();
        if (!TextUtils.isEmpty(leadUniqueId)) {
            AssignmentRecord uniqueId = new AssignmentRecord();
            uniqueId.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
            uniqueId.setEntityId(actionHandler.getLastEntityId());
            uniqueId.setFieldSpecId(EffortProvider.ColumnIds.uniqueIdFieldSpecId);
            uniqueId.setLocalEntityId(actionHandler.getLastEntityId());
            uniqueId.setRemoteValue(leadUniqueId);
            amountDao.saveFieldValue(uniqueId, databaseWrapper);
        }
        // The lead code stored under the assignment-code field of the resolved lead is copied as
        // the last lead code, but only when one exists.
        String oldLeadCode = amountDao.getRemoteValue(EffortProvider.ColumnIds.assignmentCodeFieldSpecId, String.valueOf(localLeadId));
        if (oldLeadCode != null) {
            AssignmentRecord lastLeadRemoteCode = new AssignmentRecord();
            lastLeadRemoteCode.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
            lastLeadRemoteCode.setLocalEntityId(actionHandler.getLastEntityId());
            lastLeadRemoteCode.setFieldSpecId(EffortProvider.ColumnIds.lastLeadCodeFieldSpecId);
            lastLeadRemoteCode.setEntityId(actionHandler.getLastEntityId());
            lastLeadRemoteCode.setRemoteValue(oldLeadCode);
            amountDao.saveFieldValue(lastLeadRemoteCode, databaseWrapper);
        }
        // A linked code of the resolved lead is carried over in the same way, only when the lookup
        // finds one.
        String oldLinkedCode = amountDao.getLinkedRemoteValueByFlag(true, String.valueOf(localLeadId));
        if (oldLinkedCode != null) {
            AssignmentRecord lastLeadRemoteCode = new AssignmentRecord();
            lastLeadRemoteCode.setEntitySpecId(EffortProvider.ColumnIds.entitySpecId);
            lastLeadRemoteCode.setLocalEntityId(actionHandler.getLastEntityId());
            lastLeadRemoteCode.setFieldSpecId(EffortProvider.ColumnIds.linkedCodeFieldSpecId);
            lastLeadRemoteCode.setEntityId(actionHandler.getLastEntityId());
            lastLeadRemoteCode.setRemoteValue(oldLinkedCode);
            amountDao.saveFieldValue(lastLeadRemoteCode, databaseWrapper);
        }
    }


    // Shows the workflow buttons that fit the approval options of the opened form.
    private void updateWorkflowButtons() {
        // Outside workflow mode, or in edit mode, the workflow layout is left exactly as it is.
        if (actionMode == FormAction.OPEN_WORKFLOW_FORM) {
            if (!isInEditMode()) {
                View layout = findViewById(R.id.workflowLayout);
                // The null check also guards every read of approvalOptions below.
                if ((approvalOptions==null) || (AppUtils.isWorkflowActionHidden(getApplicationContext()))) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                    View acceptRejectLayout = findViewById(R.id.workflowAcceptRejectLayout);
                    View rejectResubmitLayout = findViewById(R.id.workflowRejectResubmitLayout);
                    View resubmitCancelLayout = findViewById(R.id.workflowResubmitCancelLayout);

                    styleTextView((Button)findViewById(R.id.rejectButton));
                    styleTextView((Button)findViewById(R.id.approveButton));
                    styleTextView((Button)findViewById(R.id.resubmitButton));
                    styleTextView((Button)findViewById(R.id.cancelButton));
                    styleTextView((Button)findViewById(R.id.rejectButton2));
                    styleTextView((Button)findViewById(R.id.resubmitButton2));
                    // The first true flag wins: required, then enabled, then readOnly, then
                    // visible. For example, with required and enabled both true, only the
                    // resubmit/cancel layout shows.
                    if ((approvalOptions.required)) {
                        resubmitCancelLayout.setVisibility(View.VISIBLE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.GONE);
                    } else if ((approvalOptions.enabled)) {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.VISIBLE);
                    } else if ((approvalOptions.readOnly)) {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.VISIBLE);
                        acceptRejectLayout.setVisibility(View.GONE);
                    } else if ((approvalOptions.visible) && (!approvalOptions.enabled)) {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.VISIBLE);
                        View rejectButton = findViewById(R.id.rejectButton);
                        rejectButton.setEnabled(true);
                        View acceptButton = findViewById(R.id.approveButton);
                        acceptButton.setEnabled(false);
                    } else {
                        resubmitCancelLayout.setVisibility(View.GONE);
                        rejectResubmitLayout.setVisibility(View.GONE);
                        acceptRejectLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * viewMode only chooses which spec version is stored. The mode extra is always VIEW, even when
     * viewMode is EDIT.
     */
    public static Intent createViewWorkflowIntent(final Context context, final long formId, final FormController.FieldOptions approvalOptions, final ViewMode viewMode) {
        final Intent intentalue = new Intent(context, AdvancedFormActivity.class);
        final Context appContext = context.getApplicationContext();
        final long formSpecId = FormRepository.getInstance(appContext).getFormSpecIdByFormId(formId);
        // In EDIT the latest version of the form's spec is used; otherwise the spec the form was
        // saved with.
        final long actualFormSpecId = (viewMode == ViewMode.EDIT) ? FormSpecDao.getInstance(appContext).getLatestVersionId(formSpecId) : formSpecId;
        intentalue.putExtra("localFormId", formId);
        intentalue.putExtra("formSpecId", actualFormSpecId);
        intentalue.putExtra("mode", ViewMode.VIEW);
        intentalue.putExtra("action_mode", FormAction.OPEN_WORKFLOW_FORM);
        intentalue.putExtra("approval_options", approvalOptions);
        return intentalue;
    }

    /**
     * Dismisses syncWaitDialog and clears it only for the SYNC_DONE action while it is showing.
     * Any exception inside is caught and ignored.
     */
    class SyncDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {if("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) &&
                    syncWaitDialog!=null && syncWaitDialog.isShowing()){
                syncWaitDialog.dismiss();
                syncWaitDialog = null;
                }
            }catch (Exception e){}
        }
    }

    /**
     * The action is matched without regard to case, and a "percentage" extra must be present. The
     * fieldSpecId is read with getLong, which gives 0 when that extra is absent.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")){
                onDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }

}
