/*
 * One day plan ("_id"): its day, the customers planned for it (each opens the customer) and the
 * custom entities planned.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.siemens.R;

public class DayPlanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the plan named by the "_id" extra, or by 0 when the extra is absent, before the
        // layout is set, because every later step reads from dayPlan.
        DayPlanner dayPlan = DayPlannerDao.getInstance(getApplicationContext()).getDayPlannerById(getIntent().getLongExtra("_id", 0L));
        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        setContentView(R.layout.activity_day_plan);
        // When the stored date string does not parse, the toolbar shows that raw string instead of
        // the display-formatted date.
        Date day = DateUtils2.parseDate(dayPlan.getDate());
        showToolbar(day == null ? dayPlan.getDate() : AppUtils.getDisplayDateFormat(getApplicationContext()).format(day));
        ViewGroup details = findViewById(R.id.detailsLayout);
        String customerLabel = settings.getHtmlString("label_customer_singular", "Customer");
        CustomerRepository customers = CustomerRepository.getInstance(getApplicationContext());
        // Each id from the comma list becomes one detail row labelled with the configurable
        // customer label; an entry that is not a whole number makes Long.parseLong throw out of
        // onCreate.
        for (String id : ids(dayPlan.getLocalCustomerIds())) {
            // Kept as a final local so the click lambda below captures this row's own id rather
            // than a later one.
            final long customerId = Long.parseLong(id);
            View row = addDetailRow(details, customerLabel, customers.getNameByLocalId(customerId));
            // Only a row that addDetailRow returned is made clickable; a null result leaves the
            // customer without a row to tap.
            if (row != null) {
                row.setOnClickListener(v ->
                        startActivity(new Intent(this, CustomerActivity.class).putExtra("_id", customerId)));
            }
        }
        CustomEntityDao customEntities = CustomEntityDao.getInstance(getApplicationContext());
        for (String id : ids(dayPlan.getLocalCustomEntityIds())) {
            final long customEntityId = Long.parseLong(id);
            // Unlike customers, these rows use a fixed "Custom entity" label rather than one from
            // settings.
            View row = addDetailRow(details, "Custom entity", customEntities.getTitle(customEntityId));
            if (row != null) {
                row.setOnClickListener(v ->
                        startActivity(new Intent(this, CustomEntityActivity.class).putExtra("_id", customEntityId)));
            }
        }
    }

    /**
     * Spaces are removed before splitting, so " 12, 7 ,3" gives ["12","7","3"]; null or "" gives
     * an empty array, and a trailing comma as in "12,7," adds no empty entry because split drops
     * trailing empties.
     */
    private static String[] ids(String idList) {
        return TextUtils.isEmpty(idList) ? new String[0] : idList.replace(" ", "").split(",");
    }
}
