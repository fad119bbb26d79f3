/*
 * The customers of the route planned for a day of the month plan ("routePlanId", a route plan).
 * The route plan lists its customers by server id; a customer already checked out on the planned
 * day (the "monthPlanCustomerCheckout" setting) is marked so. A customer opens when tapped.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.siemens.R;

public class MonthPlansActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The 0 default is used when no route plan id is passed.
        long routePlanId = getIntent().getLongExtra("routePlanId", 0L);
        RoutePlanDao routePlanDao = RoutePlanDao.getInstance(getApplicationContext());
        CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
        setContentView(R.layout.activity_month_plans);
        showToolbar(routePlanDao.getPlanName(routePlanId));
        // Parallel to rows: index i of each list is the same customer, and onItemClick depends on
        // that.
        final List<Long> customerIds = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        // Each element is a comma-separated list of server ids; for example "12, 7,,30" gives
        // "12", " 7", "" and "30".
        List<String> idLists = routePlanDao.getCustomerIds(routePlanId);
        if (idLists != null) {
            for (String idList : idLists) {
                for (String remoteId : TextUtils.split(idList, ",")) {
                    // Blank pieces are skipped; the others are trimmed and parsed, so " 7" becomes
                    // 7.
                    Customer customer = remoteId.trim().isEmpty() ? null
                            : customerRepository.getCustomerByRemoteId(Long.parseLong(remoteId.trim()));
                    // An id with no local customer adds to neither list, which keeps both lists
                    // aligned.
                    if (customer != null) {
                        customerIds.add(customer.getLocalId());
                        // A count above 0 adds the " (checked out)" suffix to the customer's name.
                        rows.add(customer.getName() + (customerRepository.countCheckedOutCustomers(customer.getLocalId()) > 0
                                ? " (checked out)" : ""));
                    }
                }
            }
        }
        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        ((android.widget.TextView) findViewById(android.R.id.empty)).setText("No customers");
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes customerIds, so the tapped row opens by local id.
                startActivity(new Intent(MonthPlansActivity.this, CustomerActivity.class).putExtra("_id", customerIds.get(position)));
            }
        });
    }
}
