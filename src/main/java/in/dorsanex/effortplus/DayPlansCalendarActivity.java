/*
 * The day plans by month: CalendarCardForAllItems marks the days that have calendar items, and a
 * tapped day opens that day's plan in DayPlanActivity. A notification may name the plan to open
 * at once ("_id").
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.wt.calendarcard.CalendarCardForAllItems;
import com.wt.calendarcard.DayCell;
import com.wt.calendarcard.OnCellClickListener;

import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.siemens.R;

public class DayPlansCalendarActivity extends BaseActivity implements Reloadable {

    /**
     * Kept as a field so reload() can refresh the same card that onCreate set up.
     */
    private CalendarCardForAllItems calendarCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_plans_calendar);
        // The same title is used for the toolbar and for the drawer configuration below.
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Day plans";
        showToolbar(title);
        // The shared layout's list is hidden so only the calendar card shows.
        findViewById(android.R.id.list).setVisibility(View.GONE);
        calendarCard = findViewById(R.id.calendarCard);
        CalendarActivity.bindMonthButtons(this, calendarCard);
        calendarCard.setOnCellItemClick(new OnCellClickListener() {
            @Override
            public void onCellClick(View view, DayCell item) {
                // A tapped cell without a date opens nothing.
                if (item.getDate() == null) {
                    return;
                }
                // The cell's date is formatted with AppUtils.formatDate and looked up in the day
                // planner; a null id means no plan for that day and produces a toast instead of
                // navigation.
                Long dayPlanId = DayPlannerDao.getInstance(getApplicationContext())
                        .getLatestIdByDate(AppUtils.formatDate(item.getDate().getTime()));
                if (dayPlanId == null) {
                    Toast.makeText(DayPlansCalendarActivity.this, "No day plan on this day", Toast.LENGTH_SHORT).show();
                } else {
                    openDayPlan(dayPlanId);
                }
            }
        });
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(38, title, null, this);
        // Checking savedInstanceState means the plan named by the notification opens only on first
        // creation, not again when the activity is recreated; an id of 0 means no plan was named.
        if (savedInstanceState == null && getIntent().getLongExtra("_id", 0L) != 0L) {
            openDayPlan(getIntent().getLongExtra("_id", 0L));
        }
    }

    private void openDayPlan(long dayPlanId) {
        startActivity(new Intent(this, DayPlanActivity.class).putExtra("_id", dayPlanId));
    }

    @Override
    public void reload() {
        calendarCard.refresh();
    }
}
