/*
 * Gathers the phone numbers linked to one work item and lets the user pick one to call. A tap
 * empties the fragment's shared groupHeaders map, then has the adapter add numbers from customer
 * fields, phone fields, the owner, sharing employees, the creator, action assignees and whoever
 * performed status changes. It then drops the current employee's own number. The map's keys are
 * used as the phone numbers and its values give each row's label. If the work spec has
 * customer-call APIs, the chosen number goes to the fragment's CustomerCallTask; otherwise a row
 * opens the system dialer through DialClickListener.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecFieldLabelsDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldSummary;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.WorkActionAssignment;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkSpecCustomerCallApis;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.util.List;
import java.util.Map;

/**
 * Holds the row's adapter, work and work id, so each click rebuilds the number list for that one
 * work item.
 */
class ContactOptionsClickListener implements View.OnClickListener {
    final WorksFragment.WorksAdapter adapter;
    final Work work;
    /**
     * Used for the assignment and status-history lookups, while the work object supplies the spec,
     * form and employee ids.
     */
    final long workId;

    ContactOptionsClickListener(WorksFragment.WorksAdapter adapter, Work work, long workId) {
        this.adapter = adapter;
        this.work = work;
        this.workId = workId;
    }

    @Override
    public void onClick(View v) {
        // A row without a work object does nothing, since every lookup below reads from it.
        if (work == null) {
            return;
        }
        // Looked up by the fragment's static workSpecId rather than work.getWorkSpecId(); a null
        // result selects the plain dialer path at the end of the method.
        WorkSpecCustomerCallApis callApis = adapter.fragment.workFormRepo.getByWorkSpecId(WorksFragment.workSpecId);
        // The map lives on the fragment and is shared by all rows, so it is emptied first;
        // otherwise numbers from an earlier tap would show up in this dialog.
        adapter.fragment.groupHeaders.clear();
        FieldsDao fieldDao = FieldsDao.getInstance(adapter.fragment.appContext);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(adapter.fragment.appContext);
        CustomerRepository customerRepository = CustomerRepository.getInstance(adapter.fragment.appContext);
        WorkSpecFieldLabelsDao workSpecFieldLabelsDao = WorkSpecFieldLabelsDao.getInstance(adapter.fragment.appContext);
        // When the work spec has no label rows at all, every phone field and both employee groups
        // are shown; otherwise visibility is asked of the DAO item by item.
        boolean hasFieldLabels = workSpecFieldLabelsDao.getFirstByWorkSpecId(work.getWorkSpecId()) != null;
        // Fields of the work's local form; each one is matched to its spec to decide whether it
        // carries a customer or a phone number.
        List<FormField> formFields = fieldDao.getFieldsOfTypes(work.getLocalFormId());
        for (FormField fs : formFields) {
            FieldSpec fieldSpec = fieldSpecDao.getCachedFieldSpec(fs.getFieldSpecId());
            // customer field: offer the customer's number and those of its contacts
            if (fieldSpec.getFieldType().intValue() == 7) {
                if (!TextUtils.isEmpty(fs.getLocalValue())) {
                    // The customer field stores the customer's id as text, so the value must parse
                    // as a long: "42" loads customer 42, while a non-numeric value throws
                    // NumberFormatException.
                    Customer customer = customerRepository.getCustomerById(Long.parseLong(fs.getLocalValue()));
                    // The label comes from prefs and falls back to "Customer", so the row reads
                    // "Customer - " followed by the customer's name.
                    String customerLabel = adapter.fragment.prefs.getString("label_customer_singular", "Customer");
                    adapter.addPhoneNumber(customer.getPhone(), customerLabel + " - " + customer.getName());
                    adapter.addPhoneNumber(customer.getPrimaryContactPhone(), "Primary - " + customer.getPrimaryContactName());
                    adapter.addPhoneNumber(customer.getSecondaryContactPhone(), "Secondary - " + customer.getSecondaryContactName());
                }
            }

            // field whose value is a phone number
            if (fieldSpec.getFieldType().intValue() == 9) {
                boolean show = true;
                if (hasFieldLabels) {
                    show = workSpecFieldLabelsDao.isItemVisible(fieldSpec.getUniqueId(), work.getWorkSpecId());
                }
                if (show) {
                    // Uses the remote value, whereas the customer field above reads the local
                    // value.
                    adapter.addPhoneNumber(fs.getRemoteValue(), fieldSpec.getFieldLabel());
                }
            }
        }
        // The owner flag (item -2) controls owner and sharing, the creator flag (item -1)
        // controls creator.
        boolean showWPGroup = true;
        boolean showCreaterGroup = true;
        if (hasFieldLabels) {
            showWPGroup = workSpecFieldLabelsDao.isOwnerVisible(work.getWorkSpecId());
            showCreaterGroup = workSpecFieldLabelsDao.isCreatorVisible(work.getWorkSpecId());
        }
        if (showWPGroup) {
            adapter.addEmployeePhone(work.getAssignedTo(), "Owner", false);
            if (!TextUtils.isEmpty(work.getWorkSharingEmpIds())) {
                // The sharing list holds comma-separated employee ids: "12,34" gives two calls
                // with ids 12 and 34, and a space around an id would make parseLong throw.
                String[] sharingIds = work.getWorkSharingEmpIds().split(",");
                for (int i = 0; i < sharingIds.length; i++) {
                    adapter.addEmployeePhone(Long.parseLong(sharingIds[i]), "Work sharing employees", true);
                }
            }
        }
        if (showCreaterGroup) {
            adapter.addEmployeePhone(work.getCreatedBy(), "Creator", false);
        }
        WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(adapter.fragment.appContext);
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(adapter.fragment.appContext);
        WorkActionAssignmentDao actionAssignmentDao = WorkActionAssignmentDao.getInstance(adapter.fragment.appContext);
        // Each active assignment adds its employee, labelled with the name of the action spec it
        // was assigned for.
        List<WorkActionAssignment> actionAssignments = actionAssignmentDao.getActiveAssignmentsForWork(workId);
        for (WorkActionAssignment assignment : actionAssignments) {
            WorkActionSpec workActionSpec = workActionSpecDao.getActionSpec(assignment.getWorkActionSpecId());
            adapter.addEmployeePhone(assignment.getEmpId(), "Assignee of " + workActionSpec.getName(), false);
        }
        // Each status change adds the employee who made it; because the map is keyed by number, a
        // number can still appear only once however many roles it turns up under.
        List<WorkStatusHistoryDto> statusHistories = workStatusHistoryDao.getHistoriesByWorkId(workId);
        for (WorkStatusHistoryDto workStatusHistory : statusHistories) {
            WorkActionSpec workActionSpec = workActionSpecDao.getActionSpec(workStatusHistory.getActionSpecId());
            adapter.addEmployeePhone(workStatusHistory.getModifiedBy(), "Performed " + workActionSpec.getName(), false);
        }

        // the current employee's own number is not offered
        String curEmpPhone = adapter.fragment.workSpecStore.getEmployeePhone(adapter.fragment.prefs.getLong("employeeId", 0L));
        if (!TextUtils.isEmpty(curEmpPhone)) {
            adapter.fragment.groupHeaders.remove(curEmpPhone);
        }
        // With call APIs configured the number is handed to the call task; without them the user
        // is sent to the dialer.
        if (callApis != null) {
            // The dialog is created before the rows so that each PhoneLookupClickListener can hold
            // it and dismiss it once a number is chosen.
            AlertDialog dialog = new AlertDialog.Builder(adapter.fragment.getContext()).create();
            ScrollView scrollView = new ScrollView(adapter.fragment.getContext());
            LinearLayout linearLayout = new LinearLayout(adapter.fragment.getContext());
            linearLayout.setPadding(40, 40, 40, 40);//left,up,right,below
            linearLayout.setOrientation(linearLayout.VERTICAL);
            // Two or more numbers give a list to pick from, exactly one starts the call task
            // straight away, and none shows nothing at all.
            if (!adapter.fragment.groupHeaders.isEmpty() && adapter.fragment.groupHeaders.size() > 1) {
                for (Map.Entry<String, FieldSummary> entry : adapter.fragment.groupHeaders.entrySet()) {
                    LinearLayout rowLayout = new LinearLayout(adapter.fragment.getContext());
                    LinearLayout iconLayout = new LinearLayout(adapter.fragment.getContext());
                    LinearLayout textLayout = new LinearLayout(adapter.fragment.getContext());
                    iconLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    TextView topLine = new TextView(adapter.fragment.getContext());
                    TextView bottomLine = new TextView(adapter.fragment.getContext());
                    ImageView imageView = new ImageView(adapter.fragment.getContext());
                    topLine.setPadding(20, 0, 20, 0);
                    bottomLine.setPadding(20, 0, 20, 0);
                    rowLayout.setPadding(0, 10, 0, 40);//left,up,right,below
                    imageView.setImageResource(R.drawable.ic_work_dialog_phone);
                    iconLayout.addView(imageView);
                    iconLayout.setGravity(Gravity.CENTER);
                    iconLayout.setGravity(Gravity.CENTER_VERTICAL);
                    topLine.setText(entry.getValue().getLabel());
                    // The number is shown underlined in the accent colour so it reads as a link,
                    // with the FieldSummary label on the line above it.
                    bottomLine.setText(Html.fromHtml("<u>" + entry.getKey() + "</u>"));
                    bottomLine.setTextColor(ContextCompat.getColor(adapter.fragment.activityContext, R.color.dark_primary_indigo));
                    bottomLine.setSingleLine();
                    textLayout.setOrientation(LinearLayout.VERTICAL);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    textLayout.addView(topLine);
                    textLayout.addView(bottomLine);
                    rowLayout.addView(iconLayout);
                    rowLayout.addView(textLayout);
                    textLayout.setId(EmployeeChatActivity.counter);
                    // Only the text part of the row reacts to taps; it closes this dialog and
                    // starts the customer-call task for this entry's number.
                    textLayout.setOnClickListener(new PhoneLookupClickListener(this,dialog,callApis,entry));
                    linearLayout.addView(rowLayout);
                }
                scrollView.addView(linearLayout);
                dialog.setTitle("Dial");
                dialog.setView(scrollView);
                dialog.show();
            } else if (!adapter.fragment.groupHeaders.isEmpty() && adapter.fragment.groupHeaders.size() == 1) {
                for (Map.Entry<String, FieldSummary> entry : adapter.fragment.groupHeaders.entrySet()) {
                    // The map holds a single entry here, so the loop runs once and the task starts
                    // without asking the user.
                    adapter.fragment.new CustomerCallTask(callApis, work, entry.getKey()).execute();
                }
            }
        } else {
            // A builder is used on this path so that a Cancel button can be added; the dialog is
            // shown even when no number was gathered, leaving only the title and Cancel.
            AlertDialog.Builder dialog = new AlertDialog.Builder(adapter.fragment.getContext());
            ScrollView scrollView = new ScrollView(adapter.fragment.getContext());
            LinearLayout linearLayout = new LinearLayout(adapter.fragment.getContext());
            linearLayout.setPadding(40, 40, 40, 40);//left,up,right,below
            linearLayout.setOrientation(linearLayout.VERTICAL);
            // Every gathered number gets a row here, even when there is only one.
            for (Map.Entry<String, FieldSummary> entry : adapter.fragment.groupHeaders.entrySet()) {
                LinearLayout rowLayout = new LinearLayout(adapter.fragment.getContext());
                LinearLayout iconLayout = new LinearLayout(adapter.fragment.getContext());
                LinearLayout textLayout = new LinearLayout(adapter.fragment.getContext());
                iconLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                TextView topLine = new TextView(adapter.fragment.getContext());
                TextView bottomLine = new TextView(adapter.fragment.getContext());
                ImageView imageView = new ImageView(adapter.fragment.getContext());
                topLine.setPadding(20, 0, 20, 0);
                bottomLine.setPadding(20, 0, 20, 0);
                rowLayout.setPadding(0, 10, 0, 40);//left,up,right,below
                imageView.setImageResource(R.drawable.ic_work_dialog_phone);
                iconLayout.addView(imageView);
                iconLayout.setGravity(Gravity.CENTER);
                iconLayout.setGravity(Gravity.CENTER_VERTICAL);
                topLine.setText(entry.getValue().getLabel());
                bottomLine.setText(Html.fromHtml("<u>" + entry.getKey() + "</u>"));
                bottomLine.setTextColor(ContextCompat.getColor(adapter.fragment.activityContext, R.color.dark_primary_indigo));
                bottomLine.setSingleLine();
                textLayout.setOrientation(LinearLayout.VERTICAL);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                textLayout.addView(topLine);
                textLayout.addView(bottomLine);
                rowLayout.addView(iconLayout);
                rowLayout.addView(textLayout);
                textLayout.setId(EmployeeChatActivity.counter);
                // Each row passes its number to the system dialer instead of the call task.
                textLayout.setOnClickListener(new DialClickListener(this, entry));
                linearLayout.addView(rowLayout);
            }
            scrollView.addView(linearLayout);
            dialog.setTitle("Dial");
            dialog.setView(scrollView);
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }
}
