/*
 * One job ("_id"): its title, type, customer, schedule, priority and description, shown in
 * ViewJobFragment. With "_id" 0 a new job is made in
 * FollowUpJobActivity, the app's job form, for the customer in "localCustomerId" when there is one.
 * The customer row opens the customer.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.siemens.R;

public class JobActivity extends BaseActivity {

    /** The labels of job priorities 1 to 3. */
    public static final String[] PRIORITIES = {"High", "Medium", "Low"};
    public static final String[] priorityLabels = PRIORITIES;

    private static final int REQUEST_NEW_JOB = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long jobId = getIntent().getLongExtra("_id", 0L);
        if (jobId == 0L) {
            if (savedInstanceState == null) {
                Intent newJob = new Intent(this, FollowUpJobActivity.class);
                newJob.putExtra("_id", 0L);
                newJob.putExtra("customer", getIntent().getLongExtra("localCustomerId", 0L));
                startActivityForResult(newJob, REQUEST_NEW_JOB);
            }
            return;
        }
        Job job = JobsDao.getInstance(getApplicationContext()).getJob(jobId);
        setContentView(R.layout.activity_job);
        showToolbar(job.getTitle());
        ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.viewJobFragment).getView();
        SimpleDateFormat dateTimeFormat = AppUtils.getDateTimeFormat(getApplicationContext());
        addDetailRow(details, "Title", job.getTitle());
        if (job.getTypeId() != null) {
            addDetailRow(details, "Type", JobTypeStore.getInstance(getApplicationContext()).getNameById(job.getTypeId()));
        }
        if (job.getLocalCustomerId() != null && job.getLocalCustomerId() != 0L) {
            final long customerId = job.getLocalCustomerId();
            View row = addDetailRow(details, "Customer", CustomerRepository.getInstance(getApplicationContext()).getCustomer(customerId).getName());
            if (row != null) {
                row.setOnClickListener(v ->
                        startActivity(new Intent(this, CustomerActivity.class).putExtra("_id", customerId)));
            }
        }
        addDetailRow(details, "Start", job.getStartTime() == null ? null : dateTimeFormat.format(job.getStartTime()));
        addDetailRow(details, "End", job.getEndTime() == null ? null : dateTimeFormat.format(job.getEndTime()));
        Integer priority = job.getPriority();
        addDetailRow(details, "Priority", priority == null || priority == 0 ? null : PRIORITIES[priority - 1]);
        addDetailRow(details, "Status", Boolean.TRUE.equals(job.isCompleted()) ? "Completed"
                : Boolean.TRUE.equals(job.isRejected()) ? "Rejected" : null);
        addDetailRow(details, "Description", job.getDescription());
        JobsDao.getInstance(getApplicationContext()).setRead(jobId, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NEW_JOB) {
            // the job form hands the job back: made ("created"), it is kept and goes up on the sync
            Job job = data == null ? null : (Job) data.getSerializableExtra("followUpJob");
            if (job != null && data.getBooleanExtra("created", false)) {
                job.setTemporary(false);
                job.setDirty(true);
                JobsDao.getInstance(getApplicationContext()).save(job, null);
            }
            finish();
        }
    }
}
