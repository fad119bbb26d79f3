/*
 * What can be done for one customer ("localCustomerIdForJob"), listed by CustomerOptionsAdapter in
 * sections ordered by type: 1 the activity forms to fill, 2 the customer's drafts, 3 a new job,
 * 4 the work specs that allow new works, 5 the works assigned for the customer (column 2 holds
 * the work spec, which splits them into sections). Each row id carries its type's offset. A form
 * opens for filling with the customer (the "fillforcustomers" action of the legacy engine).
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CustomerOptionsAdapter;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.siemens.R;

public class CustomerOptionsActivity extends BaseActivity implements CustomerOptionsAdapter.OnExpandToggleListener {

    /**
     * Each offset marks one section, and openOption tells them apart by range. Work spec 12
     * becomes 4000000000000012, which is at least WORK_SPEC but below WORK. Local ids must stay
     * below 10^15, or the ranges would overlap.
     */
    private static final long FORM = 1000000000000000L;
    private static final long DRAFT = 2000000000000000L;
    private static final long JOB = 3000000000000000L;
    private static final long WORK_SPEC = 4000000000000000L;
    private static final long WORK = 5000000000000000L;

    private long customerId;
    private CustomerOptionsAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerId = getIntent().getLongExtra("localCustomerIdForJob", 0L);
        setContentView(R.layout.activity_customer_options);
        // Assumes the customer id resolves to a stored customer.
        showToolbar(CustomerRepository.getInstance(getApplicationContext()).getCustomer(customerId).getName());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomerOptionsAdapter(this, null);
        adapter.setItemClickListener(new CustomerOptionsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter tags each row view with its offset id; a row without a tag, such as
                // a header, is ignored.
                Long id = (Long) view.getTag(R.id.customer_option_item_id);
                if (id != null) {
                    openOption(id);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Always hidden, and never needed: the job row selects a constant with no FROM clause, so
        // the cursor always has at least one row.
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        loadOptions();
    }

    private void loadOptions() {
        String customer = String.valueOf(customerId);
        // Finds the forms whose type-7 field holds this customer's local id. It appears twice in
        // the query, so the customer id is bound twice.
        String customerForms = "SELECT local_form_id FROM fields WHERE field_type = 7 AND local_value = ?";
        // The visible form spec ids are joined into the IN list, such as "4,9,15", and not passed
        // as bind arguments.
        String formSpecIds = TextUtils.join(",", ActivitySpecDao.getInstance(getApplicationContext()).getVisibleFormSpecIds());
        String jobLabel = SettingsStore.getInstance(getApplicationContext()).getHtmlString("label_job_singular", "Job");
        // Type 5 rows use the work spec id as their title, so sorting by type and then title
        // groups works by spec. The bind order is customer, job title, customer; the label "Job"
        // gives the title "New job".
        String sql = "SELECT _id + " + FORM + " AS _id, 1 AS type, title FROM form_specs WHERE _id IN (" + formSpecIds + ")"
                + " UNION ALL SELECT f._id + " + DRAFT + ", 2, s.title FROM forms f JOIN form_specs s ON s._id = f.form_spec_id"
                + " WHERE f.draft = 'true' AND f._id IN (" + customerForms + ")"
                + " UNION ALL SELECT " + JOB + ", 3, ?"
                + " UNION ALL SELECT _id + " + WORK_SPEC + ", 4, name FROM work_specs WHERE allow_work_creation_from_mobile = 'true'"
                + " UNION ALL SELECT w._id + " + WORK + ", 5, w.work_spec_id FROM works w"
                + " WHERE w.deleted = 'false' AND w.local_form_id IN (" + customerForms + ")"
                + " ORDER BY type, title";
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase()
                .rawQuery(sql, new String[]{customer, "New " + jobLabel.toLowerCase(), customer});
        adapter.changeCursor(cursor);
    }

    /** The adapter folds the section; the list keeps its header in view. */
    @Override
    public void onExpandToggle(int position) {
        recyclerView.scrollToPosition(position);
    }

    private void openOption(long id) {
        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        Intent intent;
        // The checks run from the highest offset down, so each id lands in the one range it
        // belongs to.
        if (id >= WORK) {
            long workId = id - WORK;
            // An existing work opens read-only, with its spec read from the stored work.
            intent = new Intent(this, WorkActivity.class).putExtra("editMode", false)
                    .putExtra("workSpecId", WorksDao.getInstance(getApplicationContext()).getWork(workId).getWorkSpecId())
                    .putExtra("_id", workId);
        } else if (id >= WORK_SPEC) {
            // A new work takes its spec from the row id and is tied to this customer.
            intent = new Intent(this, WorkActivity.class).putExtra("_id", 0L).putExtra("editMode", true)
                    .putExtra("workSpecId", id - WORK_SPEC).putExtra("localCustomerIdForJob", customerId);
        } else if (id >= JOB) {
            intent = new Intent(this, JobActivity.class).putExtra("_id", 0L).putExtra("localCustomerId", customerId);
        } else if (id >= DRAFT) {
            // A draft reopens as the same form. The modern engine gets it as "localFormId"; the
            // legacy one gets it as "_id" with the "fillforcustomers" action.
            long formId = id - DRAFT;
            intent = settings.isModernFormEngine()
                    ? new Intent(this, AdvancedFormActivity.class).putExtra("localFormId", formId)
                    .putExtra("formSpecId", FormRepository.getInstance(getApplicationContext()).getFormSpecIdByFormId(formId))
                    .putExtra("localCustomerId", customerId).putExtra("mode", FormController.ViewMode.EDIT)
                    .putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM)
                    : new Intent(this, FormActivity.class).setAction("fillforcustomers").putExtra("_id", formId)
                    .putExtra("form_spec_id", FormRepository.getInstance(getApplicationContext()).getFormSpecIdByFormId(formId))
                    .putExtra("localCustomerIdForJob", customerId);
        } else {
            // Anything below DRAFT is a form spec, filled as a new form with "_id" 0 in the legacy
            // engine.
            long formSpecId = id - FORM;
            intent = settings.isModernFormEngine()
                    ? new Intent(this, AdvancedFormActivity.class).putExtra("formSpecId", formSpecId)
                    .putExtra("localCustomerId", customerId).putExtra("mode", FormController.ViewMode.EDIT)
                    .putExtra("action_mode", FormController.FormAction.FILL_ACTIVITY_FORM)
                    : new Intent(this, FormActivity.class).setAction("fillforcustomers").putExtra("_id", 0L)
                    .putExtra("form_spec_id", formSpecId).putExtra("localCustomerIdForJob", customerId);
        }
        startActivity(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only on returning from a stopped state, not on first start. So the list
        // reloads to show new drafts and works without a second load after onCreate.
        loadOptions();
    }

    @Override
    protected void onDestroy() {
        // Detaches the cursor from the last loadOptions.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
