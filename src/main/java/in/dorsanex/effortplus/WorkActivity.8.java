/*
 * Builds and drives a work-detail screen: it shows a check-in switch, offers add-attachment and
 * add-sub-task choices in dialogs, and resolves status display labels. Dialog buttons carry their
 * FormSpec, sub-task or employee in view tags, so the click handlers onAttachmentClick and
 * onSubTaskClick get the choice from the clicked view. Sync results come back through
 * onSyncRequested, which sets the switch, its label and the detail rows to match the finished
 * check-in or check-out. loadStatusLabels fills static label fields that every instance of the
 * class shares.
 */
package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import ext.app.adapters.tools.ToolsDrawerCheckListener;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.HideSubTaskDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SubTaskDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.LocationCallbacks;
import in.dorsanex.effortplus.WorkSyncCallback;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpecFieldLabel;
import in.dorsanex.effortplus.model.WorkSubTask;
import in.dorsanex.siemens.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity registers itself as the switch's OnCheckedChangeListener and as the sync callback,
 * so the switch and sync code below must avoid re-triggering each other.
 */
public class WorkActivity extends BaseActivity implements
        WorkSyncListener,
        ResultCallback,
        WorkSyncCallback,
        CompoundButton.OnCheckedChangeListener,
        LocationCallbacks,
        ToolsDrawerCheckListener {

    /**
     * The work being shown; its local form id, local work id and remote id drive the sub-task
     * permission and employee lookups.
     */
    private Work currentWork;
    private Button actionButton;
    private WorkStatusStore actionSpecRepository;
    private List<FormSpec> actionList;
    private SubTaskDao subTaskDao;
    private List<WorkSubTask> subTasks;
    /**
     * showAddSubTaskDialog reads workId2, not this field, when it looks up existing child actions
     * for a sub-task.
     */
    private long workId;
    private ArrayList<WorkSpecFieldLabel> workUpdateInfo;
    private LinearLayout actionsLayout3;
    private ArrayList<WorkSpecFieldLabel> workItems;
    private long workId2;
    private WorkHistoryFragment workHistoryFragment;
    private HideSubTaskDao childWorkLookup;
    private boolean isDirty;
    private EmployeeDao employeeDirectory;
    /**
     * The check-in switch and label are reset by onSyncRequested with the listener detached, so a
     * programmatic change never re-enters onCheckedChanged.
     */
    private Long checkInTime;

    private SwitchCompat checkInSwitch;
    private TextView checkInLabel;
    private SimpleDateFormat dateFormat2;
    private SimpleDateFormat dateFormat;
    /**
     * fetchCurrentcheckInWorkAddress sends accuracyValue and checkInLongitude to the map screen as
     * the latitude and longitude extras.
     */
    private Double lastLatitude;
    private Double checkInLongitude;
    private Double accuracyValue;
    private LinearLayout checkInDetailsLayout;
    private TextView modifiedByView;
    private TextView checkInTimeText2;
    private TextView checkInLocationText;
    private Work originalWork;
    private SettingsStore preferences;
    /**
     * These static labels are shared by every WorkActivity instance and keep their values after an
     * activity is destroyed until loadStatusLabels overwrites them.
     */
    private static String cachedTag;
    private static String cachedWorkTitle;
    private static String rejectedLabel;
    private static String completedLabel;
    private static String actionNameKey;
    boolean isDirty2;

    @NonNull
    public LinearLayout.LayoutParams createViewLayoutParams() {
        // Full-width, wrap-height params with the view_margin dimensions; the bottom margin reuses
        // view_margin_top, so top and bottom spacing are equal.
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        viewLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        viewLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        viewLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        viewLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        return viewLayoutParams;
    }

    @NonNull
    public LinearLayout.LayoutParams createLabelLayoutParams() {
        // Wrap-content params for labels, with a separate label_margin dimension for each side.
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        return labelLayoutParams;
    }

    /**
     * Returns "" when fromDateStr is null; otherwise fromDate must be non-null, because it is
     * dereferenced with no check.
     */
    public String formatElapsedSince(String fromDateStr, Date fromDate) {
        String elapsedSince = "";
        if (fromDateStr != null) {
            Date today = DateUtils2.toDate(DateUtils2.getToday());
            // Dates from today show the elapsed hours and minutes, older ones the given date text
            if (fromDate.after(today)) {
                Long elapsed = System.currentTimeMillis() - fromDate.getTime();
                Long hours = null;
                Long mins = null;
                // Hours appear only from one full hour on; exactly 3,600,000 ms gives " for 1 hrs
                // 0 mins".
                if (elapsed >= 60 * 60 * 1000) {
                    hours = elapsed / (60 * 60 * 1000);
                }
                // The strict comparison means anything up to and including 60,000 ms leaves mins
                // null; under an hour that also leaves hours null, and the method returns "".
                if (elapsed > 60 * 1000) {
                    if (elapsed > 60 * 1000)
                        mins = (elapsed % (60 * 60 * 1000)) / (60 * 1000);
                    else mins = elapsed / (60 * 1000);
                }
                if (hours != null || mins != null) {
                    elapsedSince = " for " + (hours == null ? "" : hours + " hrs ") + (mins == null ? "" : mins + " mins");
                }
            } else {
                // Dates not after today's Date are shown as the caller's text, for example " since
                // " followed by fromDateStr.
                elapsedSince = " since " + fromDateStr;
            }
        }
        return elapsedSince;
    }

    /**
     * Maps each standard status name to its custom label by a case-insensitive match. A status
     * with no matching entry keeps whatever value the static field already holds, which may be
     * null.
     */
    public void loadStatusLabels() {
        if (this.workItems != null) {
            for (WorkSpecFieldLabel workSpecFieldLabel : this.workItems) {
                String value = null;
                String workActionStatus = null;
                if (workSpecFieldLabel != null) {
                    // An entry changes a field only when both its custom label and its standard
                    // label name are non-empty.
                    if (!TextUtils.isEmpty(workSpecFieldLabel.getCustomLabelName()))
                        value = workSpecFieldLabel.getCustomLabelName();
                    if (!TextUtils.isEmpty(workSpecFieldLabel.getLabelName())) {
                        workActionStatus = workSpecFieldLabel.getLabelName();
                        if (!TextUtils.isEmpty(value)) {
                            if (workActionStatus.equalsIgnoreCase("In Progress")) {
                                actionNameKey = value;
                            } else if (workActionStatus.equalsIgnoreCase("Completed")) {
                                completedLabel = value;
                            } else if (workActionStatus.equalsIgnoreCase("Overdue")) {
                                cachedTag = value;
                            } else if (workActionStatus.equalsIgnoreCase("Yet to Start")) {
                                cachedWorkTitle = value;
                            } else if (workActionStatus.equalsIgnoreCase("Rejected")) {
                                rejectedLabel = value;
                            }
                        }
                    }
                }
            }
        } else {
            // Defaults apply only when workItems is null; a non-null empty list changes nothing.
            cachedTag = "Overdue";
            cachedWorkTitle = "Yet to Start";
            rejectedLabel = "Rejected";
            completedLabel = "Completed";
            actionNameKey = "In Progress";
        }
    }

    /**
     * If either coordinate is null, the map screen starts with no location extras at all.
     */
    public void fetchCurrentcheckInWorkAddress(View v) {
        Intent intent = new Intent(getApplicationContext(), MapActivity.class);
        if (this.accuracyValue != null && this.checkInLongitude != null) {
            intent.putExtra("latitude", this.accuracyValue);
            intent.putExtra("longitude", this.checkInLongitude);
        }
        startActivity(intent);
    }

    /**
     * Adds one borderless, primary-coloured button per FormSpec in actionList, with the FormSpec
     * as its tag. A tap dismisses the dialog before onAttachmentClick reads that tag.
     */
    public void showAddAttachmentDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(WorkActivity.this).create();
        ScrollView subTaskOptionsScrollView = (ScrollView) LayoutInflater.from(WorkActivity.this).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout dialogLayout = (LinearLayout) subTaskOptionsScrollView.findViewById(R.id.parent);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView headingTv = (TextView) subTaskOptionsScrollView.findViewById(R.id.heading);
        headingTv.setText("Add attachment");
        TextView cancel = (TextView) subTaskOptionsScrollView.findViewById(R.id.cancelButton);
        applyThemeTextColor(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // A null actionList still shows the dialog, holding only the heading and the cancel
        // option.
        if (actionList != null && actionList.size() >= 0) {
            for (FormSpec action : actionList) {
                Button button = new Button(WorkActivity.this);
                if (Build.VERSION.SDK_INT >= 14) {
                    button.setAllCaps(true);
                }
                button.setBackgroundResource(0);
                button.setTextColor(getPrimaryColor());
                button.setTag(action);
                String title = action.getTitle();
                button.setText(title);
                button.setPadding(15, 2, 15, 2);
                dialogLayout.addView(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onAttachmentClick(view);
                    }
                });
            }
        }
        dialog.setView(subTaskOptionsScrollView);
        // Outside touches are ignored, so the dialog closes only through cancel or an action
        // button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onSyncRequested(String fromWhere, final CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, boolean stopBlockingUIOnSuccess, boolean isCalledFromUserAction, CurrentLocationCallback currentLocationCallback) {
        if ("work_checkin_action".equals(fromWhere)) {
            checkInSwitch.setEnabled(true);
            if (stopBlockingUIOnSuccess) {
                // The listener is detached around setChecked so the programmatic toggle does not
                // start another check-in or check-out; it is always reattached afterwards.
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(false);
                checkInLabel.setText(R.string.check_in);
                checkInSwitch.setOnCheckedChangeListener(this);
            } else {
                // After a completed check-in the rows are refreshed and the switch now offers
                // check-out.
                updateDetailRows();
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(true);
                checkInLabel.setText( R.string.check_out);
                checkInSwitch.setOnCheckedChangeListener(this);
            }
        }
        else if ("work_checkout_action".equals(fromWhere)) {
            checkInSwitch.setEnabled(true);
            if (stopBlockingUIOnSuccess) {
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(true);
                checkInLabel.setText(R.string.check_out);
                checkInSwitch.setOnCheckedChangeListener(this);
            } else {
                updateDetailRows();
                // After a completed check-out the details row becomes visible with the current
                // time, formatted as dateFormat2 followed by dateFormat.
                checkInDetailsLayout.setVisibility(View.VISIBLE);
                Date date = new Date();
                this.checkInTimeText2.setText(this.dateFormat2.format(date) + " " + this.dateFormat.format(date));
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(false);
                checkInLabel.setText(R.string.check_in);
                checkInSwitch.setOnCheckedChangeListener(this);
            }
        }else if ("performAddWorkAction".equals(fromWhere)) {
            // The add-work action continues only when blocking was not stopped and a non-null
            // options DTO is supplied.
            if (!stopBlockingUIOnSuccess) {
                if(fromWhere != null){
                    if(checkInOutContinueOptionsDto != null){
                        startWorkAction(checkInOutContinueOptionsDto);
                    }
                }
            }
        }
    }

    /**
     * Builds one button for each sub-task the current form may add and that is not already
     * covered, naming a target employee when one can be resolved. The sub-task and employee are
     * stored as tags under the work_sub_task and employee ids for onSubTaskClick.
     */
    public void showAddSubTaskDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(WorkActivity.this).create();
        ScrollView subTaskOptionsScrollView = (ScrollView) LayoutInflater.from(WorkActivity.this).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout dialogLayout = (LinearLayout) subTaskOptionsScrollView.findViewById(R.id.parent);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView headingTv = (TextView) subTaskOptionsScrollView.findViewById(R.id.heading);
        headingTv.setText("Add Sub Task");
        TextView cancel = (TextView) subTaskOptionsScrollView.findViewById(R.id.cancelButton);
        applyThemeTextColor(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (subTasks != null && subTasks.size() >= 0) {
            for (WorkSubTask workSubTask : subTasks) {
                // The permission check uses the sub-task's parent work spec id, its remote id and
                // the current work's local form id.
                if (subTaskDao.hasAddPermission(workSubTask.getParentWorkSpecId(), workSubTask.getRemoteId(), currentWork.getLocalFormId())) {
                    long workId = this.workId2;
                    // Existing child action spec ids for this sub-task under workId2; an empty or
                    // null list means the sub-task is still offered.
                    List<Long> actionSpecIds = childWorkLookup.getActionSpecIdsForSubTask(workId, workSubTask.getRemoteId());
                    boolean subTaskAlreadyUsed = actionSpecIds != null && actionSpecIds.size() > 0;
                    if (subTaskAlreadyUsed) {
                        // The sub-task is skipped only if actions exist and allItemsAccessible
                        // returns true for all of them.
                        subTaskAlreadyUsed = allItemsAccessible(actionSpecIds);
                        if (subTaskAlreadyUsed) {
                            continue;
                        }
                    }
                    Employee targetEmployees = null;
                    List<Employee> addParentEmployees = subTaskDao.getPerformingEmployees(currentWork.getLocalFormId(), workSubTask.getParentWorkSpecId(), workSubTask.getRemoteId());
                    List<Employee> addSubParentEmployees = new ArrayList<Employee>();
                    // Keyed by employee id, so duplicate employees collapse to one entry; only
                    // membership is used below.
                    Map<Long, Employee> subTaskEmployeesMap = new HashMap<Long, Employee>();
                    for (Employee emp : addParentEmployees) {
                        subTaskEmployeesMap.put(emp.getEmpId(), emp);
                    }
                    List<Employee> performingEmployees = this.subTaskDao.getEmployeesByFormId(currentWork.getLocalFormId());
                    List<Long> empIdList = employeeDirectory.getAllEmpIds();
                    // Long.parseLong throws NumberFormatException if the stored employeeId setting
                    // is missing or not numeric, which ends the whole dialog build.
                    long myEmpId = Long.parseLong(preferences.getString("employeeId"));
                    String myEmpUnderId = preferences.getString("employeeUnderId");
                    List<Long> empIdUnderList = employeeDirectory.getReassignmentGroupEmpIds(myEmpUnderId);
                    // Candidate employees are the form's performing employees that are also
                    // performers of this sub-task, kept in the form list's order.
                    for (Employee emp : performingEmployees) {
                        if (subTaskEmployeesMap.containsKey(emp.getEmpId())) {
                            addSubParentEmployees.add(emp);
                        }
                    }
                    targetEmployees = subTaskDao.findAssignableEmployee(addSubParentEmployees, workSubTask.getRemoteId(), currentWork.getLocalWorkId(), empIdUnderList, currentWork.getRemoteId());
                    String title;
                    // The employee's name is added only when it is non-empty and the employee id
                    // is still in the employee directory; otherwise the title names just the
                    // sub-task.
                    if (targetEmployees != null && targetEmployees.getEmpName() != null && !targetEmployees.getEmpName().isEmpty() && employeeDirectory.existsEmpId(targetEmployees.getEmpId().longValue())) {
                        title = "Add " + workSubTask.getSubTaskName() + " for " + targetEmployees.getEmpName();
                    } else {
                        title = "Add " + workSubTask.getSubTaskName();
                    }
                    Button button = new Button(WorkActivity.this);
                    if (Build.VERSION.SDK_INT >= 14) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setTextColor(getPrimaryColor());
                    button.setTag(R.id.work_sub_task, workSubTask);
                    button.setTag(R.id.employee, targetEmployees);
                    button.setText(title);
                    button.setPadding(15, 2, 15, 2);
                    dialogLayout.addView(button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            onSubTaskClick(view);
                        }
                    });
                    // The dialog is shown once a permitted sub-task's button is added; if no
                    // sub-task qualifies, the dialog never appears.
                    dialog.setView(subTaskOptionsScrollView);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
    }
}
