/*
 * Shows the dialogs a work screen uses to reject pending actions and to accept or reject
 * invitations, and stores each choice through the DAOs as dirty records for sync. It also copies
 * mapped form fields into a work, opens a monthly timesheet report, and decides whether a work may
 * be edited. Both dialogs share the actionSpecIds field. It is filled when a dialog is built,
 * changed by the checkbox listeners, and read when OK is pressed. hostActivity, workId,
 * currentWork and the DAO fields must be set before any dialog is shown.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import app.adapters.ToolsDrawerAdapter;
import in.dorsanex.effortplus.dao.CheckoutConfigurationDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormAutoFillSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormToWorkAutoFillMappingDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionLinkDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormToWorkAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.model.FormToWorkAutoFillSpecDto;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionInvitation;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkActivity extends BaseActivity implements WorkSyncListener,
		ResultCallback, WorkSyncCallback, CompoundButton.OnCheckedChangeListener, LocationCallbacks, ToolsDrawerAdapter.OnCheckChangeListener {
	private static String cachedWorkTitle;
	private static String cachedActionName;
	private Double lastLongitude;
	private FieldsDao attachmentManager;
	private LinearLayout attachmentsLayout;
	private TextView titleTextView;
	private LinearLayout acceptButtonsLayout;
	/**
	 * Holds the ids selected in whichever dialog was built last. The reject dialog stores action
	 * spec ids here, while the invitation dialog stores invitation ids.
	 */
	List<Long> actionSpecIds;
	private Work currentWork;
	private LinearLayout invitationContainer;
	private WorkHistoryFragment historyFragment;
	private TextView currentAssigneeField;
	private TextView checkInTimeText;
	private SettingsStore preferences;
	private FormSpecDao formSpecRepo;
	private LinearLayout expandLayout;
	private FormRepository formRepository;
	private WorkSpecRepository approvalService;
	private WorkActionSpecDao actionListProvider;
	private WorkStatusStore actionSpecRepository;
	private ImageView headerIcon;
	private ImageView alertIcon;
	private LinearLayout actionsLayout;
	private WorksDao workService;
	private ImageView actionsToggle;
	private WorkActionInvitationDao invitationDao;
	private DatabaseWrapper dbSession;
	private RelativeLayout bottomBar;
	private List<WorkSubTask> subTasks;
	private Button actionButton;
	private boolean isDirty;
	private Button discardButton;
	/**
	 * Context used to build the dialogs and their checkboxes, so it must be non-null before either
	 * dialog method runs.
	 */
	private WorkActivity hostActivity;
	/**
	 * Parent work id passed to findLatestActiveDefault when looking up the assignment to reject.
	 */
	private long parentWorkId;
	private FormAutoFillSpecDao ruleService;
	private FormToWorkAutoFillMappingDao ruleDetailService;
	private Double lastLatitude;
	private boolean checkInMode;
	TextView completedAtText;
	boolean isDirty2;
	private CheckoutConfigurationDao statusUpdater;
	private long workId;
	private long startTime;
	private long endTime;

	/**
	 * Lists every action spec that getUnlinkedActionSpecIds returns for currentWork as a checked
	 * box. On OK, it either opens the work spec's rejection form or marks the latest active
	 * assignment of each selected action as rejected.
	 */
	private void showRejectActionsDialog() {
		final WorkActionLinkDao workLinkDao = WorkActionLinkDao.getInstance(getApplicationContext());
		final AlertDialog dialog = new AlertDialog.Builder(hostActivity).create();
		final ScrollView layout = (ScrollView) LayoutInflater.from(hostActivity).inflate(R.layout.custom_dialog_for_work_invitations, null);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialogTitle);
		dialogTitle.setText("Do you want to reject the following actions?");
		Button okButton = (Button) layout.findViewById(R.id.okButton);
		List<Long> unlinkedIds = workLinkDao.getUnlinkedActionSpecIds(currentWork);

		// With a null or empty result, actionSpecIds is not reset here, so the OK handler acts on
		// whatever the field already holds, or on nothing if it is null.
		if (unlinkedIds != null && unlinkedIds.size() > 0) {
			LinearLayout invitationsLayout = (LinearLayout) layout.findViewById(R.id.action_invitations_layout);
			this.actionSpecIds = new ArrayList<Long>();
			for (Long actionSpecId : unlinkedIds) {
				LinearLayout.LayoutParams chkLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				chkLayoutParams.setMargins(10, 0, 0, 0);
				CheckBox checkBoxChild = new CheckBox(hostActivity);
				WorkActionSpec actionSpec = this.actionListProvider.getActionSpec(actionSpecId);
				String actionName = actionSpec.getName();
				checkBoxChild.setText(actionName);
				// Every box starts checked, so its id is added up front and the listener only has
				// to track changes.
				checkBoxChild.setChecked(true);
				this.actionSpecIds.add(actionSpecId);
				checkBoxChild.setTag(actionSpecId);
				checkBoxChild.setLayoutParams(chkLayoutParams);
				checkBoxChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// The tag is a Long, so remove takes the remove(Object) overload and
						// removes that id rather than an index. For example, with [5, 7, 9]
						// selected, unchecking 7 leaves [5, 9].
						Long actionSpecId = (Long) ((CheckBox) buttonView).getTag();
						if (isChecked)
							WorkActivity.this.actionSpecIds.add(actionSpecId);
						else
							WorkActivity.this.actionSpecIds.remove(actionSpecId);
					}
				});
				invitationsLayout.addView(checkBoxChild);
			}
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected, OK only reloads the work and closes the dialog.
				if (actionSpecIds != null && actionSpecIds.size() > 0) {
					Long workSpecId = workService.getWorkSpecIdFor(workId);
					WorkSpec workSpec = approvalService.getWorkSpec(workSpecId);
					// getCaptureRejectionReasons is a Boolean, so the null test comes first to
					// avoid unboxing null. The form is opened only when capture is on and a
					// rejection form unique id exists.
					if (workSpec.getCaptureRejectionReasons() != null
							&& workSpec
							.getCaptureRejectionReasons()
							&& workSpec.getRejectionFormSpecUniqueId() != null) {
						long rejectionFormSpecId = formSpecRepo
								.findByUniqueId(workSpec
										.getRejectionFormSpecUniqueId()).getId();
						Intent intent;
						// The preference chooses between the advanced form screen and the older
						// FormActivity. In both cases the request code is 1, and no assignment is
						// changed on this path.
						if (preferences
								.isModernFormEngine()) {
							intent =
									AdvancedFormActivity
											.createEditIntent(
													WorkActivity.this,
													rejectionFormSpecId,
													ActionModes.FormMode.FILL_WORK_ACTION_REJECTION_FORM);
						} else {
							intent = new Intent(
									WorkActivity.this,
									FormActivity.class);
							intent.setAction("fillForWorkActionRejection");
							intent.putExtra(
									"form_spec_id",
									rejectionFormSpecId);
						}
						startActivityForResult(intent, 1);
					} else {
						// Only specs with action assignment enabled are touched. For each one, the
						// latest active assignment for this spec, work and parent is stamped as
						// rejected with the current time and the signed-in employee id, then saved
						// as dirty so it syncs.
						for (Long actionSpecId : actionSpecIds) {
							WorkActionSpec actionSpec = WorkActivity.this.actionListProvider.getActionSpec(actionSpecId);
							Work w = WorkActivity.this.workService.getWork(workId);
							if (actionSpec.getActionAssignmentEnabled() != null && actionSpec.getActionAssignmentEnabled()) {
								WorkActionAssignment assignment = workLinkDao.findLatestActiveDefault(actionSpec.getId(), workId, parentWorkId);
								if (assignment != null) {
									assignment.setRejected(true);
									assignment.setRejectedTime(new Date());
									assignment.setDirty(true);
									assignment.setRejectedBy(preferences.getLong("employeeId"));
									workLinkDao.saveAssignment(assignment, null);
									// w is used only to check that the work exists. The actionable
									// and relevance refreshes run against currentWork.
									if (w != null) {
										WorkActivity.this.workService.refreshActionable(approvalService, currentWork.getWorkSpecId(), currentWork);
										WorkActivity.this.workService.updateRelevanceFor(approvalService, currentWork.getWorkSpecId(), currentWork);
									}
								}
							}
						}
					}
				}
				// Runs on every path, including right after the rejection form is launched.
				reloadWork();
				dialog.dismiss();
			}
		});
		dialog.setView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * accept chooses whether OK accepts or rejects. Despite the name, the checkbox tags and
	 * actionSpecIds here hold invitation ids (inv.getId()), which the OK handler looks up with
	 * getInvitationById.
	 */
	private void showInvitationActionDialog(final List<WorkActionInvitation> invitations, String title, final boolean accept) {
		final AlertDialog dialog = new AlertDialog.Builder(hostActivity).create();
		final ScrollView layout = (ScrollView) LayoutInflater.from(hostActivity).inflate(R.layout.custom_dialog_for_work_invitations, null);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialogTitle);
		dialogTitle.setText(title);
		Button okButton = (Button) layout.findViewById(R.id.okButton);

		final WorkActivity activity = this;
		if (invitations != null && invitations.size() > 0) {
			LinearLayout invitationsLayout = (LinearLayout) layout.findViewById(R.id.action_invitations_layout);
			actionSpecIds = new ArrayList<Long>();
			for (WorkActionInvitation inv : invitations) {
				LinearLayout.LayoutParams chkLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				chkLayoutParams.setMargins(10, 0, 0, 0);
				CheckBox checkBoxChild = new CheckBox(hostActivity);
				WorkActionSpec actionSpec = actionListProvider.getActionSpec(inv.getWorkActionSpecId());
				String actionName = actionSpec.getName();
				checkBoxChild.setText(actionName);
				checkBoxChild.setChecked(true);
				actionSpecIds.add(inv.getId());
				checkBoxChild.setTag(inv.getId());
				checkBoxChild.setLayoutParams(chkLayoutParams);
				checkBoxChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						Long actionSpecId = (Long) ((CheckBox) buttonView).getTag();
						if (isChecked)
							actionSpecIds.add(actionSpecId);
						else
							actionSpecIds.remove(actionSpecId);
					}
				});
				invitationsLayout.addView(checkBoxChild);
			}
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accept) {
					// When the work's invitation state is 1, the whole work is accepted, with
					// invitationAccepted set to 1, and the checkboxes are ignored.
					if (currentWork != null && currentWork.getInvitationState() != null && currentWork.getInvitationState().intValue() == 1) {
						currentWork = workService.getWork(workId); //To get latest dirty state
						currentWork.setInvitationAccepted(1);
						currentWork.setInvitationEventTime(new Date());
						currentWork.setDirty(true);
						// The freshly read work is the object that is saved. The buttons are then
						// greyed and disabled so the user cannot answer twice.
						workService.saveWorkDefault(currentWork, null, false);
						actionButton.setText("Accepted");
						completedAtText.setText("Accepted");
						actionButton.setEnabled(false);
						actionButton.setTextColor(getResources().getColor(R.color.grey));
						discardButton.setEnabled(false);
						discardButton.setTextColor(getResources().getColor(R.color.grey));
						completedAtText.setText("Accepted");
					} else {
						if (invitations != null && invitations.size() > 0) {
							if (actionSpecIds != null && actionSpecIds.size() > 0) {
								for (Long actionSpecId : actionSpecIds) {
									WorkActionInvitation action = invitationDao.getInvitationById(actionSpecId);
									if (action != null) {
										// Falls back to 0 when no employeeId preference is stored.
										action.setEmpId(preferences.getLongOr("employeeId", 0L));
										action.setAccepted(true);
										action.setInvitationEventTime(new Date());
										action.setDirty(true);
										invitationDao.saveInvitation(action, null);
										// The panels are hidden only when every listed invitation
										// is still selected. For example, with 3 invitations and 2
										// boxes checked, the panels stay visible. The test repeats
										// on each pass but gives the same answer every time.
										if (actionSpecIds.size() == invitations.size()) {
											acceptButtonsLayout.setVisibility(View.GONE);
											invitationContainer.setVisibility(View.GONE);
											expandLayout.setVisibility(View.GONE);
											invitationContainer.setVisibility(View.GONE);
										}
									} else {
										// A missing invitation only shows a toast. The loop
										// carries on, and the labels below still change.
										Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
									}
								}

								// The labels and disabled buttons are set once the loop ends,
								// however many invitations were actually found.
								actionButton.setText("Action Accepted");
								completedAtText.setText("Action Accepted");
								actionButton.setEnabled(false);
								actionButton.setTextColor(getResources().getColor(R.color.grey));
								discardButton.setEnabled(false);
								discardButton.setTextColor(getResources().getColor(R.color.grey));
								completedAtText.setText("Accepted");
							}
						}
					}
				} else {
					if (currentWork != null && currentWork.getInvitationState() != null && currentWork.getInvitationState().intValue() == 1) {
						currentWork = workService.getWork(workId); //To get latest dirty state
						// Rejecting the whole work stores -1 where accepting stores 1.
						currentWork.setInvitationAccepted(-1);
						currentWork.setInvitationEventTime(new Date());
						currentWork.setDirty(true);
						workService.saveWorkDefault(currentWork, null, false);
						discardButton.setText("Rejected");
						completedAtText.setText("Rejected");
						actionButton.setEnabled(false);
						actionButton.setTextColor(getResources().getColor(R.color.grey));
						discardButton.setEnabled(false);
						discardButton.setTextColor(getResources().getColor(R.color.grey));
					} else {
						if (invitations != null && invitations.size() > 0) {
							if (actionSpecIds != null && actionSpecIds.size() > 0) {
								for (Long actionSpecId : actionSpecIds) {
									WorkActionInvitation action = invitationDao.getInvitationById(actionSpecId);
									if (action != null) {
										action.setEmpId(preferences.getLongOr("employeeId", 0L));
										action.setRejected(true);
										action.setInvitationEventTime(new Date());
										action.setDirty(true);
										invitationDao.saveInvitation(action, null);
										if (actionSpecIds.size() == invitations.size()) {
											acceptButtonsLayout.setVisibility(View.GONE);
											invitationContainer.setVisibility(View.GONE);
											expandLayout.setVisibility(View.GONE);
											invitationContainer.setVisibility(View.GONE);
										}
									} else {
										Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
									}
								}

								discardButton.setText("Action Rejected");
								completedAtText.setText("Action Rejected");
								actionButton.setEnabled(false);
								actionButton.setTextColor(getResources().getColor(R.color.grey));
								discardButton.setEnabled(false);
								discardButton.setTextColor(getResources().getColor(R.color.grey));
							}
						}
					}
				}
				// Sync is enabled and an immediate sync is requested after every OK, including
				// when nothing was selected.
				SyncService.syncEnabled = true;
				AppUtils.trackEvent(activity, "invitationAcceptOrRejectClickInWorkActivity");
				AppUtils.requestImmediateSync(getApplicationContext());
				dialog.dismiss();
			}
		});
		dialog.setView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Finds the enabled auto-fill spec linked to the form spec's unique id and to the action spec.
	 * It passes each mapping that has both field ids to saveField, and returns true if any
	 * saveField call returned true.
	 */
	private boolean hasMatchingInvitationRule(Long ringingWorkId, Long ringingWorkActionSpecId, Long formSpecId, Long formId, Long empId) {
		String formSpecUniqueId = formRepository.getFormSpecUniqueId(formSpecId);

		FormToWorkAutoFillSpecDto dto = ruleService.getByFormUniqueIdAndActionSpecId(formSpecUniqueId, ringingWorkActionSpecId);
		boolean found = false;
		// getEnable is a Boolean, so a null value counts as disabled.
		if (dto != null && dto.getEnable() != null && dto.getEnable()) {
			ArrayList<FormToWorkAutoFillFieldMappingSpec> mappings = ruleDetailService.getByAutoFillId(dto.getFormToWorkAutoFillId());
			if (mappings != null) {
				mappings.size();
			}
			if (mappings != null && mappings.size() > 0) {
				// Matching does not stop early, so every valid mapping is saved. For example,
				// saveField results of false, true, false give found = true.
				for (FormToWorkAutoFillFieldMappingSpec mapping : mappings) {
					if (mapping != null) {
						String formFieldSpecUniqueId = mapping.getFormFieldSpecUniqueId();
						String workFieldSpecUniqueId = mapping.getWorkFieldSpecUniqueId();
						// Mappings that lack either unique id are skipped and cannot set found.
						if (!TextUtils.isEmpty(formFieldSpecUniqueId)
								&& !TextUtils.isEmpty(workFieldSpecUniqueId)) {
							boolean mappingFound = attachmentManager.saveField(formFieldSpecUniqueId, workFieldSpecUniqueId, formSpecId, ringingWorkId, formId, empId, mapping.isAllowNull());
							if (!found && mappingFound) {
								found = mappingFound;
							}
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Opens the monthly timesheet report for the work's assignee. The range comes from the form
	 * start and end strings stored for workId.
	 */
	private void openMonthlyTimeSheetReport() {
		DatabaseWrapper db = DatabaseManager.getInstance(getApplicationContext()).getSharedDatabase();
		String screenName = "From work";
		AppUtils.logEvent("menuActionClick", "monthlyTimeSheetReport", screenName, getClass().getSimpleName());
		String endTimeSpan = workService.getFormEnds(db, workId);
		String startTimeSpan = workService.getFormStarts(db, workId);
		Intent intent = new Intent(WorkActivity.this, MobileReportsActivity.class);
		intent.putExtra("assignedEmpid", currentWork.getAssignedTo());
		intent.putExtra("startTime", startTimeSpan);
		// The extra keys differ in case ("startTime" and "EndTime"), so the receiving screen must
		// read them exactly as written.
		intent.putExtra("EndTime", endTimeSpan);
		intent.setAction("action_monthly_time_sheet");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Allows editing only when the work is not actionable by the current user and not rejected,
	 * and the assignment rule below also passes. For example, with type 2, current rank 3, an
	 * employee of rank 3 and the work assigned to that employee, the result is true. With employee
	 * rank 2 it is false.
	 */
	public static boolean canEditWork(Context context, Work work, WorkSpec workSpec) {

		SettingsStore preferences = SettingsStore.getInstance(context.getApplicationContext());
		// The employee is read only for the rank comparison. That comparison is reached only for
		// type-2 work that has a current rank, and then the signed-in employee's record must
		// exist.
		Employee employee = EmployeeDao.getInstance(context.getApplicationContext()).getEmployeeByEmpId(preferences.getEmployeeId());
		// team-assigned work (type 2) is editable only by the assignee at the current rank
		return !work.isCurrentUserActionable() && !work.isRejected() && (!AppUtils.valuesEqual(workSpec.getAssignmentType(), 2L) || work.getCurrentRank() == null || (AppUtils.valuesEqual(work.getCurrentRank(), employee.getRank()) && AppUtils.valuesEqual(work.getAssignedTo(), preferences.getEmployeeId())));
	}

	/**
	 * Loads the active work and the spec by id and passes them on unchecked, so canEditWork needs
	 * getActiveWork to find the work.
	 */
	public static boolean canEditWorkById(Context context, Long workId, Long workSpecId) {
		WorksDao workService = WorksDao.getInstance(context.getApplicationContext());
		WorkSpecRepository approvalService = WorkSpecRepository.getInstance(context.getApplicationContext());
		Work work = workService.getActiveWork(workId);
		WorkSpec workSpec = approvalService.getWorkSpec(workSpecId);
		return canEditWork(context, work, workSpec);
	}

}
