/*
 * Shows one workflow entry's title, stage and submitter, plus a button that opens its form with
 * flags for the workflow actions the current employee may take. onCreateView reads the workflow
 * status for the activity's form, then settles four flags in order: approve and reject from
 * actionsAllowed, an override when the approval form is editable and the status is 1, resubmit and
 * cancel from AppUtils.canPerformWorkAction and the status, and finally all four cleared in
 * offline mode. The click handler passes the flags to AdvancedFormActivity or FormActivity,
 * depending on the form-engine setting.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.model.WorkFlowStatus;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.siemens.R;

public class WorkFlowDetailFragment extends Fragment implements Reloadable {
	private TextView workflowTitleView;
	private TextView stageView;
	private TextView submittedByView;
	private WorkFlowDetailsActivity activity;
	private Context appContext;

	private EmployeeDao workFlowStore;
	private FormRepository formStore;
	private WorkFlowStatusDao workFlowRepo;
	private WorkFlowSpecDao actionRepo;

	/**
	 * These flags are read by the click listener only when it fires, so they keep the values
	 * settled in onCreateView.
	 */
	boolean canApprove;
	boolean canCancel;
	boolean canReject;
	boolean canResubmit;
	private SettingsStore prefs;

	/**
	 * Stays null when no employee id is stored in settings.
	 */
	Long currentEmployeeId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be a WorkFlowDetailsActivity, and further down also a
		// BaseActivity, or these casts throw.
		activity = (WorkFlowDetailsActivity) getActivity();
		appContext = activity.getApplicationContext();
		// Starting values only; the status checks below always reassign these two.
		canCancel = true;
		canResubmit = true;
		prefs = SettingsStore.getInstance(appContext);
		workFlowStore =  EmployeeDao.getInstance(appContext);
        formStore = FormRepository.getInstance(appContext);
		workFlowRepo = WorkFlowStatusDao.getInstance(appContext);
		actionRepo = WorkFlowSpecDao.getInstance(appContext);
		View view = inflater.inflate(R.layout.fragment_work_flow_detail, container, false);
		workflowTitleView = (TextView) view.findViewById(R.id.workflowTitleTextView);
		submittedByView = (TextView) view.findViewById(R.id.workflowSubmittedByTextView);
		stageView = (TextView) view.findViewById(R.id.stageTextView);
		workflowTitleView.setText(activity.getWorkflowTitle());
		stageView.setText(activity.getStageName());
		TextView historyTitleView = (TextView) view.findViewById(R.id.workflowHistoryTitleTextView);
		BaseActivity baseActivity = (BaseActivity) getActivity();
		baseActivity.setCustomTheme(historyTitleView);
		TextView uncertainTextView = (TextView) view.findViewById(R.id.sectionWorkFlow);
		baseActivity.setCustomTheme(uncertainTextView);

		String empId = prefs.getString("employeeId");
		if (empId != null)
			currentEmployeeId = Long.parseLong(empId);
		// The local row id and the stored employee id are both passed to canPerformWorkAction.
		Long employeeId = workFlowStore.getRowIdByEmpId(currentEmployeeId);
		WorkFlowStatus workFlowStatus = workFlowRepo.findByLocalFormIdFromDefaultDb(activity.getWorkFormId());
		submittedByView.setText(workFlowStatus.getSubmittedByName());

		boolean canDisplayWorkActionButtons = AppUtils.canPerformWorkAction(workFlowStatus.getApproverId(), employeeId,
				workFlowStatus.getApproverType(), workFlowStatus.getApproverGroupId(), workFlowStatus.getStageRank(),
				workFlowStatus.getStatus(), currentEmployeeId, appContext, workFlowStatus.getCreatedBy());

		// An actionsAllowed value other than 0 or 1 leaves approve and reject as they were, false
		// by default.
		if (workFlowStatus.getActionsAllowed() == 1) {
			canApprove = true;
			canReject = true;
		} else if (workFlowStatus.getActionsAllowed() == 0) {
			canApprove = false;
			canReject = false;
		}

		// When the approval form is editable and the status is 1, reject is kept only for the
		// reviewer and approve is turned off.
		if (actionRepo.canEditApprovalForm(workFlowStatus.getWorkFlowSpecId()) && workFlowStatus.getStatus() != null
				&& workFlowStatus.getStatus() == 1) {
			canReject = AppUtils.isSameId(currentEmployeeId, workFlowStatus.getReviewerId());
			canApprove = false;
		}

		// A status of 3 or no action permission clears both; otherwise resubmit is allowed and
		// cancel only for the creator.
		if (workFlowStatus == null || (workFlowStatus.getStatus() != null && workFlowStatus.getStatus() == 3)
				|| !canDisplayWorkActionButtons) {
			canResubmit = false;
			canCancel = false;
		} else if (canDisplayWorkActionButtons && workFlowStatus.getStatus() != null && workFlowStatus.getStatus() != 3) {
			canResubmit = true;
			canCancel = AppUtils.isSameId(workFlowStatus.getCreatedBy(), prefs.getLong("employeeId"));
		} else {
			canResubmit = false;
			canCancel = false;
		}

		// Checked last so offline mode overrides every earlier decision.
		if (AppUtils.isOfflineMode(appContext)) {
			canResubmit = false;
			canCancel = false;
			canReject = false;
			canApprove = false;
		}

		Button viewForm = (Button) view.findViewById(R.id.viewFormButton);
		baseActivity.setButtonTextColor(viewForm);

		Button reSubmit = (Button) view.findViewById(R.id.reSubmitButton);
		baseActivity.setButtonTextColor(reSubmit);

		Button cancel = (Button) view.findViewById(R.id.cancelButton);
		baseActivity.applyThemeTextColor(cancel);
		baseActivity.setButtonTextColor(cancel);
		viewForm.setEnabled(true);

		// For example, an entity name of "Order" gives the label "View order".
		viewForm.setText("View " + activity.getEntityName().toLowerCase());
		viewForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.trackEvent("actionClick", "viewform", "From work flow details",
						getClass().getSimpleName());
				// Read again at click time so isWorkActionPerformed reflects any action taken
				// since the view was built.
				WorkFlowStatus workFlowStatus = workFlowRepo
						.findByLocalFormIdFromDefaultDb(activity.getWorkFormId());
				Form form = formStore.getForm(activity.getWorkFormId());
				if (form != null) {
					if (prefs.isModernFormEngine()) {
                        // Stays null when a work action has already been performed, so no flags
                        // are passed in that case.
                        FormController.FieldOptions fieldPermissions = null;
						if (!workFlowStatus.isWorkActionPerformed()) {
                            fieldPermissions = new FormController.FieldOptions();
							fieldPermissions.enabled = canApprove;
							fieldPermissions.visible = canReject;
							fieldPermissions.required = canCancel;
							fieldPermissions.readOnly = canResubmit;
						}
						Intent intent;
						intent = AdvancedFormActivity.createViewWorkflowIntent(activity, activity.getWorkFormId(),
                                fieldPermissions, FormController.ViewMode.VIEW);
						// Both paths use request code 45.
						startActivityForResult(intent, 45);
					} else {
						Intent intent = new Intent(activity, FormActivity.class);
						intent.setAction("action_open_workflow_form");
						long specId = form.getFormSpecId();
						intent.putExtra("_id", form.getLocalId());
						intent.putExtra("form_spec_id", specId);
						// The view flag is sent as a Long, so the receiver has to read it as a
						// long extra.
						intent.putExtra("view", 1L);
						intent.putExtra("showWorkFlowButtons", true);
						intent.putExtra("canShowApproveButton", canApprove);
						intent.putExtra("canShowRejectButton", canReject);
						intent.putExtra("canShowCancelButton", canCancel);
						intent.putExtra("canShowResubmitButton", canResubmit);
						intent.putExtra("workActionPerformed", workFlowStatus.isWorkActionPerformed());
						startActivityForResult(intent, 45);
					}
				}
			}
		});
		return view;
	}

	@Override
	public void reload() {
		// nop
	}
}
