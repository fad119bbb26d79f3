/*
 * Shows a dialog-sized screen that lists the visible action specs of one work, each with the
 * employee currently assigned or newly picked, and saves those picks when OK is pressed. The ids
 * come from the launching intent; onCreate loads the active specs and the specs that copy the
 * employee of a previous action, and buildAssignmentRows draws one row per visible spec. Tapping a
 * row's button records the row in pendingButton and pendingActionSpecId and opens
 * EmployeesActivity with request code 1. onActivityResult then stores the pick in pickedEmployees,
 * copies it along chains of dependent specs and redraws every row. OK writes one assignment per
 * map entry and then refreshes the work's actionable and relevance state, while Cancel discards
 * the map.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class WorkActionAssignmentsActivity extends BaseActivity {
    private LinearLayout assignmentsLayout;
    private Button okButton;
    private Button cancelButton;
    private Long workSpecId;
    private Long workId;
    private ArrayList<WorkActionSpec> assignments;
    /**
     * Specs that take their employee from a previous action spec, used only in onActivityResult to
     * copy a pick down to dependent actions.
     */
    private ArrayList<WorkActionSpec> relatedAssignments;
    private WorkActionSpecDao assignmentManager;
    private WorkActionAssignmentDao workAssignmentStore;
    private EmployeeDao employeeService;
    private WorksDao workRepository;
    /**
     * Unsaved picks, keyed by action spec id, with the picked employee id as value; insertion
     * order is the order OK saves them in.
     */
    private LinkedHashMap<Long, Long> pickedEmployees;
    /**
     * Set by a row button click and read when the picker returns, so only one pick is handled at a
     * time.
     */
    private View pendingButton;
    private Long pendingActionSpecId;
    private SettingsStore preferenceStore;
    /**
     * Ninety percent of the screen width, for example 1080 px gives 972 px; rows size their label
     * and button from it.
     */
    private int dialogWidth;
    private WorkStatusHistoryDao actionRequestStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // The cast truncates, so 1080 * 0.9 = 972.0 becomes 972.
        dialogWidth = (int) (displaymetrics.widthPixels * 0.9);

        setContentView(R.layout.activity_work_action_assignments);

        // Set after setContentView so the window is sized as a dialog rather than full screen.
        getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        assignmentManager = WorkActionSpecDao.getInstance(getApplicationContext());
        workAssignmentStore = WorkActionAssignmentDao.getInstance(getApplicationContext());
        employeeService = EmployeeDao.getInstance(getApplicationContext());
        workRepository = WorksDao.getInstance(getApplicationContext());
        WorkActionInvitationDao.getInstance(getApplicationContext());
        preferenceStore = SettingsStore.getInstance(getApplicationContext());
        actionRequestStore = WorkStatusHistoryDao.getInstance(getApplicationContext());

        // getLongExtra returns a primitive, so a missing extra becomes 0, never null; the check
        // below treats 0 as no id.
        workSpecId = getIntent().getLongExtra("workSpecId", 0);
        workId = getIntent().getLongExtra("workId", 0);

        assignmentsLayout = findViewById(R.id.actionAssignmentsLayout);
        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);

        pickedEmployees = new LinkedHashMap<Long, Long>();
        okButton.setTextColor(getPrimaryColor());
        cancelButton.setTextColor(getPrimaryColor());

        // With either id missing, assignments stays null, no rows are drawn and OK only closes the
        // screen.
        if(workSpecId != null && workSpecId > 0 && workId != null && workId > 0){
            assignments = assignmentManager.getActiveActionSpecs(workSpecId);
            relatedAssignments = assignmentManager.getAssignToPreviousEmployeeSpecs(workSpecId, workId);
        }
        if(assignments != null && assignments.size() > 0)
            buildAssignmentRows();

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no picks nothing is saved and the work is not refreshed; the screen still
                // closes.
                if (pickedEmployees != null && pickedEmployees.size() > 0) {
                    for (Iterator<Long> iterator = pickedEmployees.keySet().iterator(); iterator.hasNext(); ) {
                        Long actionSpecId = iterator.next();
                        // The remote id depends only on workId, so every iteration looks up the
                        // same value.
                        Long remoteWorkId = workRepository.getRemoteIdById(workId);
                        // Reusing the latest active assignment for this spec makes a re-pick
                        // update that record instead of adding a second one.
                        WorkActionAssignment activeAssignment = workAssignmentStore.findLatestActiveDefault(actionSpecId, workId, remoteWorkId);
                        if(activeAssignment == null){
                            activeAssignment = new WorkActionAssignment();
                        }
                        activeAssignment.setEmpId(pickedEmployees.get(actionSpecId));
                        activeAssignment.setWorkId(workId);
                        activeAssignment.setWorkSpecId(workSpecId);
                        activeAssignment.setActionSpecId(actionSpecId);
                        activeAssignment.setDeleted(false);
                        activeAssignment.setDirty(true);

                        // A new pick replaces a rejection, so every rejection field is cleared and
                        // the reject icon no longer shows for this row.
                        if(activeAssignment != null && activeAssignment.getRejected() != null && activeAssignment.getRejected()){
                            activeAssignment.setRejected(false);
                            activeAssignment.setRejectedBy(null);
                            activeAssignment.setRejectedTime(null);
                            activeAssignment.setRejectionReason(null);
                        }

                        workAssignmentStore.saveAssignment(activeAssignment, null);
                    }
                    // The refresh runs once after all entries are saved, using the spec id stored
                    // on the work.
                    Work work = workRepository.getWork(workId);
                    workRepository.refreshActionable(WorkSpecRepository.getInstance(getApplicationContext()), work.getWorkSpecId(), work);
                    workRepository.updateRelevanceFor(WorkSpecRepository.getInstance(getApplicationContext()), work.getWorkSpecId(), work);
                }
                finish();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the map means nothing picked in this session is written.
                pickedEmployees.clear();
                finish();
            }
        });
    }

    @SuppressLint("NewApi")
    private void buildAssignmentRows() {
        // Rows are rebuilt from scratch after every pick, so labels and enabled states always
        // follow the current map.
        assignmentsLayout.removeAllViews();
        // With dialogWidth 972 the label and button are each 388 px wide.
        int narrowWidth = (int) (dialogWidth * 0.4);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_left);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_right);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_top);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom);

        LinearLayout.LayoutParams narrowLayoutParams = new LinearLayout.LayoutParams(
                narrowWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Specs whose visible flag is null or false get no row, so they can only change through
        // the copy step in onActivityResult.
        for(final WorkActionSpec spec : assignments){
            if(spec.getVisible() == null || spec.getVisible() == false)
                continue;
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(layoutParams);

            TextView titleText = new TextView(this);
            titleText.setLayoutParams(narrowLayoutParams);
            titleText.setText(spec.getName());
            titleText.setTextColor(getResources().getColor(R.color.black));
            titleText.setAllCaps(true);
            rowLayout.addView(titleText);

            final Long remoteWorkId = workRepository.getRemoteIdById(workId);
            WorkActionAssignment activeAssignment = workAssignmentStore.findLatestActiveDefault(spec.getId(), workId, remoteWorkId);

            // An unsaved pick for this spec wins; only without one does the stored assignment
            // supply the employee.
            Long employeeId = null;
            employeeId = pickedEmployees.get(spec.getId());
            if(employeeId != null && employeeId > 0)
                pickedEmployees.put(spec.getId(), employeeId);

            if(employeeId == null)
                employeeId = workAssignmentStore.getAssignedEmployeeId(spec.getId(), workId);

            Button assignButton = new Button(this);
            assignButton.setLayoutParams(narrowLayoutParams);
            assignButton.setBackgroundResource(0);
            assignButton.setGravity(Gravity.LEFT);

            boolean clickable = false;
            Work work = workRepository.getWork(workId);
            final Long finalEmployeeId = employeeId;

            // Ids from the comma-separated employeeUnderId setting; every permission check below
            // tests membership in this list.
            final String[] underIds = TextUtils.split(preferenceStore.getString("employeeUnderId"), ",");

            // If the work's owner or assigned employee is in the list, manual specs are always
            // pickable, and others are pickable when they have an employee and are
            // manager-assignable, reassignable or rejected. Otherwise the row needs an employee
            // who is in the list, and only a reassignable spec with no rejection becomes pickable.
            // Example: owner outside the list, employee 42 in it, reassignable spec, no rejection
            // gives clickable. Any case no branch matches keeps false.
            if(AppUtils.indexOfString(underIds, String.valueOf(work.getOwnerId())) != -1 || AppUtils.indexOfString(underIds, String.valueOf(work.getAssignedEmpId())) != -1){
                if(spec.getManualAssignment())
                    clickable = true;
                else if(!spec.getManagerAssignable() && !spec.getReassignable() && (activeAssignment == null || activeAssignment.getRejected() == null || !activeAssignment.getRejected()))
                    clickable = false;
                else if(employeeId == null || employeeId <= 0)
                    clickable = false;
                else
                    clickable = true;
            }
            else if(employeeId == null || employeeId <= 0)
                clickable = false;
            else if(AppUtils.indexOfString(underIds, String.valueOf(finalEmployeeId)) == -1)
                clickable = false;
            else if(spec.getReassignable())
                clickable = (activeAssignment == null || activeAssignment.getRejected() == null || (activeAssignment.getRejected() != null && !activeAssignment.getRejected()));

            // A pending request for this action blocks picking an employee
            if(actionRequestStore.findLatestByWorkActionDefault(workId, spec.getId()) != null){
                clickable = false;
            }

            assignButton.setEnabled(clickable);

            // Disabled buttons are greyed; enabled ones use the primary color.
            if(!assignButton.isEnabled()){
                assignButton.setTextColor(getResources().getColor(R.color.grey));
            }
            else
                assignButton.setTextColor(getPrimaryColor());

            // setAllCaps on a Button needs API 14, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                assignButton.setAllCaps(true);
            }

            // Manual or rejected rows show the employee's first name; without one, "Pick Employee"
            // appears only when the row can be clicked.
            if(spec.getManualAssignment() || (activeAssignment != null && activeAssignment.getRejected() != null && activeAssignment.getRejected())){
                if(employeeId != null && employeeId > 0 && !TextUtils.isEmpty(employeeService.getFirstName(employeeId))){
                    assignButton.setText(employeeService.getFirstName(employeeId));
                }
                else if(clickable){
                    assignButton.setText("Pick Employee");
                }
                else
                    assignButton.setText("No Employee Assigned");
            }
            else if(spec.getAssignToPrevious() != null && spec.getAssignToPrevious() && (employeeId == null || (employeeId != null && !spec.getReassignable()))){
                assignButton.setText("No Employee Assigned");
                if(spec.getPreviousActionSpecId() != null && spec.getPreviousActionSpecId() > 0){
                    employeeId = pickedEmployees.get(spec.getId());
                    if(employeeId != null && employeeId > 0)
                        pickedEmployees.put(spec.getId(), employeeId);

                    if(employeeId == null)
                        employeeId = workAssignmentStore.getAssignedEmployeeId(spec.getPreviousActionSpecId(), workId);
                    if(employeeId != null && employeeId > 0)
                        assignButton.setText(employeeService.getFirstName(employeeId));
                }
            }
            else if(employeeId != null && employeeId > 0 && !TextUtils.isEmpty(employeeService.getFirstName(employeeId))){
                assignButton.setText(employeeService.getFirstName(employeeId));
            }
            else
                assignButton.setText("No Employee Assigned");

            // Copied into a final local because the anonymous listener below can only capture
            // final variables.
            final WorkActionAssignment finalActiveAssignment = activeAssignment;
            assignButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembered so onActivityResult knows which row and spec the returned
                    // employee belongs to.
                    pendingButton = v;
                    pendingActionSpecId = spec.getId();
                    Intent empIntent = new Intent(WorkActionAssignmentsActivity.this, EmployeesActivity.class);
                    empIntent.setAction("pick_work_action_assignment");
                    empIntent.putExtra("actionSpecIdForAssignment", spec.getId());
                    // Preselects the employee already on the latest active assignment.
                    if(finalActiveAssignment != null && finalActiveAssignment.getEmpId() != null)
                        empIntent.putExtra("selectedEmp", finalActiveAssignment.getEmpId());
                    // Applies only to reassignable specs whose assignment has a remote id. If the
                    // work's assignee or owner and the current employee are all in the list, the
                    // picker also gets includeEligibleEmps; if neither assignee nor owner is in
                    // the list, only the reassignment flag is sent.
                    if(finalActiveAssignment != null && finalActiveAssignment.getRemoteId() != null && spec.getReassignable()){
                        if((AppUtils.indexOfString(underIds, String.valueOf(work.getAssignedEmpId())) != -1 || AppUtils.indexOfString(underIds, String.valueOf(work.getOwnerId())) != -1)
                                && AppUtils.indexOfString(underIds, String.valueOf(finalActiveAssignment.getEmpId())) != -1){
                            empIntent.putExtra("includeEligibleEmps", true);
                            empIntent.putExtra("isActionReassignment", spec.getReassignable());
                        }
                        else if(AppUtils.indexOfString(underIds, String.valueOf(work.getAssignedEmpId())) == -1 && AppUtils.indexOfString(underIds, String.valueOf(work.getOwnerId())) == -1){
                            empIntent.putExtra("isActionReassignment", spec.getReassignable());
                        }
                    }
                    // Request code 1 is the only code onActivityResult handles.
                    startActivityForResult(empIntent, 1);
                }
            });
            rowLayout.addView(assignButton);

            ImageView reassignIcon = new ImageView(this);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            iconParams.topMargin = getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom);
            reassignIcon.setLayoutParams(iconParams);

            reassignIcon.setImageResource(R.drawable.ic_reject_black);

            // The reject icon appears only when the latest active assignment is rejected.
            if(activeAssignment != null && activeAssignment.getRejected() != null && activeAssignment.getRejected())
                reassignIcon.setVisibility(View.VISIBLE);
            else
                reassignIcon.setVisibility(View.GONE);

            rowLayout.addView(reassignIcon);
            assignmentsLayout.addView(rowLayout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the map and all labels unchanged.
        if (resultCode == RESULT_OK) {
            if(requestCode == 1){
                // A returned id of 0 means no employee was chosen.
                long localEmpId = data.getLongExtra("localEmployeeId", 0);
                if(localEmpId != 0){
                    if(pendingButton instanceof Button){
                        ((Button) pendingButton).setText(employeeService.getFullNameByRowId(localEmpId));
                        // The map keeps the employee id resolved from the returned local row id,
                        // which is what OK saves.
                        pickedEmployees.put(pendingActionSpecId, employeeService.findEmpIdByRowId(localEmpId));
                        if(relatedAssignments != null && relatedAssignments.size() > 0){
                            // Propagate the pick to dependent actions; restart the scan after every change
                            for(int i = 0; i < relatedAssignments.size(); i++){
                                // Neither value depends on i, so every pass reads the same
                                // employee and spec for the action just picked.
                                Long empId = workAssignmentStore.getAssignedEmployeeId(pendingActionSpecId, workId);
                                WorkActionSpec spec = assignmentManager.getActionSpec(pendingActionSpecId);
                                // A related spec takes the value of its previous spec when that
                                // spec is the one just picked or already has a pick, and the
                                // just-picked action has no stored employee or is not
                                // reassignable. Setting i to -1 restarts the scan so chains carry
                                // through: in A to B to C, picking A fills B, the restart then
                                // fills C from B.
                                if(relatedAssignments.get(i).getPreviousActionSpecId() != null && relatedAssignments.get(i).getPreviousActionSpecId() > 0){
                                    if((empId == null || (empId != null && !spec.getReassignable())) && (AppUtils.isSameId(relatedAssignments.get(i).getPreviousActionSpecId(), pendingActionSpecId) || pickedEmployees.containsKey(relatedAssignments.get(i).getPreviousActionSpecId()))){
                                        // Copying only when the values differ keeps an unchanged
                                        // entry from restarting the scan.
                                        if(!AppUtils.isSameId(pickedEmployees.get(relatedAssignments.get(i).getId()), pickedEmployees.get(relatedAssignments.get(i).getPreviousActionSpecId()))){
                                            pickedEmployees.put(relatedAssignments.get(i).getId(), pickedEmployees.get(relatedAssignments.get(i).getPreviousActionSpecId()));
                                            i = -1;
                                        }
                                    }
                                }
                            }
                        }
                        // Redraws all rows, replacing the button whose text was just set, so
                        // labels reflect the map including copied picks.
                        buildAssignmentRows();
                    }
                }
                else{
                    ((Button) pendingButton).setText("Pick Employee");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the application's tracking while this screen is in the background.
        EffortApplication.pauseTracking(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each return to the foreground the session is reinitialized, the sync state refreshed,
        // background sync started and tracking resumed, in that order.
        AppUtils.initSession(this);
        AppUtils.refreshSyncState(getApplicationContext());
        AppUtils.startBackgroundSync(getApplicationContext());
        EffortApplication.resumeTracking();
    }
}
