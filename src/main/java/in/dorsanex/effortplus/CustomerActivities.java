/*
 * The activities of one customer in an assigned route: the activity forms that apply to the
 * customer's type (rows of type 1, id offset 1000000000), then those already done in this route
 * (type 2, the completed activity's id offset 2000000000), as CustomerActivityAdapter reads them.
 * The customer comes as its server id (customerIdExtra, the same key as EXTRA_PLAN_ID), the route
 * as its local id (routeIdExtra). An activity to fill opens its form for the route and customer;
 * a done one opens its form to view.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CustomerActivityAdapter;
import in.dorsanex.effortplus.dao.ActivitySpecDao;
import in.dorsanex.effortplus.dao.CompletedActivityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.CompletedActivityDto;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.siemens.R;

public class CustomerActivities extends BaseActivity {

    public static final String customerIdExtra = "customerId";
    public static final String routeIdExtra = "routeId";
    public static final String customerNameExtra = "customerName";
    /**
     * These aliases share their values: EXTRA_PLAN_ID is "customerId", and EXTRA_ROUTE_PLAN_ID and
     * ROUTE_PLAN_EXTRA are both "routeId". A caller using either name sets the same extra.
     */
    public static final String EXTRA_PLAN_ID = customerIdExtra;
    public static final String EXTRA_ROUTE_PLAN_ID = routeIdExtra;
    public static final String EXTRA_CUSTOMER_NAME = customerNameExtra;
    public static final String ROUTE_PLAN_EXTRA = routeIdExtra;

    /**
     * This is null when no local customer has the given server id; onResume then loads nothing and
     * the list stays empty.
     */
    private Customer customer;
    private long routeId;
    private CustomerActivityAdapter adapter;
    /**
     * Replaced on every onResume. The click handler always reads the current one, by position, to
     * get the row type.
     */
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customer = CustomerRepository.getInstance(getApplicationContext())
                .getCustomerByRemoteId(getIntent().getLongExtra(customerIdExtra, 0L));
        routeId = getIntent().getLongExtra(routeIdExtra, 0L);
        setContentView(R.layout.activity_customer_activities);
        showToolbar(getIntent().getStringExtra(customerNameExtra));
        // Hidden for good, so a customer with no activities shows a blank list.
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no cursor. onResume fills it after onCreate and again on each
        // return, so an activity just completed in a form shows up.
        adapter = new CustomerActivityAdapter(this, null);
        adapter.itemClickListener = new CustomerActivityAdapter.CustomerActivityItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Long activityId = (Long) v.getTag(R.id.activity_item_id);
                // The tap is dropped when the row has no id tag, no cursor is loaded yet, or the
                // position is past the cursor's end.
                if (activityId != null && cursor != null && cursor.moveToPosition(position)) {
                    openActivity(cursor.getInt(2), activityId);
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (customer == null) {
            return;
        }
        // A customer with no type gives "", so the pattern becomes "%,,%" and only specs open to
        // every type match.
        String typeId = customer.getCustomerTypeId() == null ? "" : String.valueOf(customer.getCustomerTypeId());
        // Commas wrapped around the stored list make the LIKE match whole ids. Type 7 gives
        // "%,7,%", which matches ",3,7,12," but not ",17,". Specs with a NULL or empty type list
        // apply to every customer. The id offsets keep the two halves from sharing _id values, and
        // sorting by type puts the activities to fill first.
        cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT _id + 1000000000 AS _id, name AS title, 1 AS type FROM activity_specs"
                        + " WHERE deleted != 'true' AND (customer_type_ids IS NULL OR customer_type_ids = ''"
                        + " OR ',' || customer_type_ids || ',' LIKE ?)"
                        + " UNION ALL SELECT c._id + 2000000000, s.title, 2 FROM completed_activities c"
                        + " JOIN forms f ON f._id = c.client_form_id JOIN form_specs s ON s._id = f.form_spec_id"
                        + " WHERE c.local_assigned_route_id = ? AND c.customer_id = ?"
                        + " ORDER BY type, title",
                new String[]{"%," + typeId + ",%", String.valueOf(routeId), String.valueOf(customer.getLocalId())});
        // Swaps in the fresh cursor on each resume.
        adapter.changeCursor(cursor);
    }

    /** Type 1 is an activity spec to fill, type 2 a completed activity. */
    private void openActivity(int type, long activityId) {
        boolean modern = SettingsStore.getInstance(getApplicationContext()).isModernFormEngine();
        Intent intent;
        if (type == 1) {
            // Type 1 resolves the form to fill through the activity spec found by the tapped id.
            long formSpecId = ActivitySpecDao.getInstance(getApplicationContext()).getActivitySpecById(activityId).getFormSpecId();
            // Only the modern builder receives the route and the activity id. The legacy
            // "fillforcustomers" intent carries just the spec and the customer's local id.
            intent = modern ? AdvancedFormActivity.buildRoutePlanFormIntent(this, formSpecId,
                    FormController.FormAction.FILL_ACTIVITY_FORM, routeId, activityId, customer.getLocalId())
                    : new Intent(this, FormActivity.class).setAction("fillforcustomers").putExtra("_id", 0L)
                    .putExtra("form_spec_id", formSpecId).putExtra("localCustomerIdForJob", customer.getLocalId());
        } else {
            CompletedActivityDto done = CompletedActivityDao.getInstance(getApplicationContext()).findById(activityId);
            // A missing completed activity, or one with no form, makes the tap do nothing.
            if (done == null || done.getFormId() == null) {
                return;
            }
            // The legacy viewer needs the spec id beside the form id; the modern one opens by form
            // id alone in VIEW mode.
            long formSpecId = FormRepository.getInstance(getApplicationContext()).getFormSpecIdByFormId(done.getFormId());
            intent = modern ? AdvancedFormActivity.createIntent(this, done.getFormId(), FormController.ViewMode.VIEW)
                    : new Intent(this, FormActivity.class).putExtra("_id", done.getFormId()).putExtra("form_spec_id", formSpecId);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Detaches whatever cursor the last onResume loaded.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
