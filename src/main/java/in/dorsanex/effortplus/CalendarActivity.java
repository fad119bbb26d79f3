/*
 * A month of the employee's calendar: CalendarCardForAllItems marks the days that have jobs,
 * holidays, day plans or routes, and Previous and Next change the month. The items of a tapped day
 * are listed below (ids offset by kind, as on the agenda); a job, day plan or route opens.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.wt.calendarcard.CalendarCardForAllItems;
import com.wt.calendarcard.DayCell;
import com.wt.calendarcard.OnCellClickListener;

import java.util.Calendar;

import in.dorsanex.siemens.R;

public class CalendarActivity extends BaseActivity implements Reloadable {

    /**
     * Each kind of item gets its own offset added to its table's _id, so rows from four tables can
     * share one list without id clashes, and openItem can tell the kind from the range alone. For
     * example, job 42 becomes 1000000000000042, and day plan 7 becomes 3000000000000007. This only
     * holds while every table's _id stays below the gap to the next offset.
     */
    private static final long JOB = 1000000000000000L;
    private static final long HOLIDAY = 2000000000000000L;
    private static final long DAY_PLAN = 3000000000000000L;
    private static final long ROUTE = 5000000000000000L;

    private CalendarCardForAllItems calendarCard;
    /**
     * Holds the cursor of the tapped day; each new day swaps it in and the previous one is closed.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // Falls back to "Calendar" when the caller passes no title.
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Calendar";
        showToolbar(title);
        calendarCard = findViewById(R.id.calendarCard);
        bindMonthButtons(this, calendarCard);
        calendarCard.setOnCellItemClick(new OnCellClickListener() {
            @Override
            public void onCellClick(View view, DayCell item) {
                // A cell without a date is ignored, so the list keeps the last day shown.
                if (item.getDate() != null) {
                    showDay(item.getDate());
                }
            }
        });
        ListView listView = findViewById(android.R.id.list);
        // Starts with no cursor: the list stays empty until a day is tapped, and each row shows
        // the "title" column.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the offset _id column of the query in showDay, not a table id.
                openItem(id);
            }
        });
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(44, title, null, this);
    }

    /** Previous and Next move the card a month back or on. */
    static void bindMonthButtons(BaseActivity activity, final CalendarCardForAllItems calendarCard) {
        // id is final so each click listener knows which of the two buttons it belongs to.
        for (final int id : new int[]{R.id.previousMonthButton, R.id.nextMonthButton}) {
            android.widget.Button button = activity.findViewById(id);
            activity.setButtonTextColor(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves a copy of the displayed month by one and sets it back, and Calendar
                    // carries the year: January moved by -1 becomes December of the year before.
                    Calendar month = (Calendar) calendarCard.getDateDisplay().clone();
                    month.add(Calendar.MONTH, id == R.id.nextMonthButton ? 1 : -1);
                    calendarCard.setDateDisplay(month);
                    calendarCard.refresh();
                }
            });
        }
    }

    @Override
    public void reload() {
        // Only the day marks on the card are redrawn; the list of the tapped day is not queried
        // again.
        calendarCard.refresh();
    }

    private void showDay(Calendar day) {
        // The two boundaries are used as a half-open range: from is inclusive and to is exclusive.
        String from = AppUtils.getDayBoundary(day, 0);
        String to = AppUtils.getDayBoundary(day, 1);
        // Four selects, each taking from and to in turn, which is why the eight arguments repeat
        // in that order. Day plans have no title and show as "Day plan", and their date is
        // compared after conversion to UTC.
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT _id + " + JOB + " AS _id, title FROM jobs WHERE temporary = 'false' AND start_time >= ? AND start_time < ?"
                        + " UNION ALL SELECT _id + " + HOLIDAY + ", title FROM holidays WHERE start_time >= ? AND start_time < ?"
                        + " UNION ALL SELECT _id + " + DAY_PLAN + ", 'Day plan' FROM day_planners"
                        + " WHERE deleted != 'true' AND datetime(date, 'utc') >= ? AND datetime(date, 'utc') < ?"
                        + " UNION ALL SELECT _id + " + ROUTE + ", route_name FROM assigned_routes"
                        + " WHERE deleted != 'true' AND start_date >= ? AND start_date < ?",
                new String[]{from, to, from, to, from, to, from, to});
        // swapCursor hands back the previous cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    private void openItem(long id) {
        // The largest offset is tested first. Holiday ids fall between HOLIDAY and DAY_PLAN, match
        // no branch, and open nothing.
        if (id >= ROUTE) {
            startActivity(new Intent(this, RoutePlanDetailActivity.class).putExtra("_id", id - ROUTE));
        } else if (id >= DAY_PLAN) {
            startActivity(new Intent(this, DayPlanActivity.class).putExtra("_id", id - DAY_PLAN));
        } else if (id < HOLIDAY) {
            startActivity(new Intent(this, JobActivity.class).putExtra("_id", id - JOB));
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the last cursor before the screen goes and closes it.
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
