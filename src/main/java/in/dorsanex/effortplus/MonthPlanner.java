/*
 * Lays out one month as a column of day rows, where each day gets a route, an employee, a holiday,
 * a week off or leave, plus a remark, and the month is saved as a plan. renderCalendar chooses the
 * mode: a month with a stored plan goes to loadSavedPlan for read-only rows, otherwise editable
 * rows are built with a DayClickListener on each type button. Choices collect in day-keyed maps,
 * and employee and route picks come back through onActivityResult via pendingButton and
 * pendingDay. The save menu item runs savePlan, which writes a header, then one detail per day,
 * then redraws.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.MonthPlanDayDetailStore;
import in.dorsanex.effortplus.dao.RoutePlanDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.MonthPlan2;
import in.dorsanex.effortplus.model.MonthPlanDayWiseDetails;
import in.dorsanex.siemens.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class MonthPlanner extends BaseActivity implements Reloadable {
    /**
     * DrawerFragment controls the drawer.
     */
    private DrawerFragment drawerFragment;

    private TextView titleView;
    private Button nextButton;
    private Button previousButton;
    /**
     * Positioned on each day before a read-only row is added so the row can show its weekday;
     * getDaysInMonth also moves it to day 1 of the month it measures.
     */
    Calendar dayCalendar;
    /**
     * The month on display; renderCalendar walks it across every day to read weekdays, so it ends
     * on the month's last day, and the next and previous buttons add or subtract one month from
     * there (Calendar.add clamps the day, so the month stays correct).
     */
    Calendar monthCalendar;
    int monthOffset = 0;
    /**
     * Type button of the day whose choice is in progress; TypeMenuListener sets it and
     * onActivityResult writes the picked name into it.
     */
    Button pendingButton = null;
    /**
     * Count of disabled past days in the rendered month; savePlan subtracts it from daysInMonth to
     * get how many days must be filled. Only clearSelections resets it, so clearSelections must
     * run before any re-render.
     */
    int pastDayCount = 0;
    String monthName;
    private int baseMonth;
    private int month;
    private int year;
    private int daysInMonth;
    LinearLayout monthContainer;
    EmployeeDao employeeDirectory;
    /**
     * planEntries, remarks, entryTypes and entryIds are all keyed by day of month; entryTypes
     * holds 1 route, 2 employee, 3 holiday, 4 week off or 5 leave as set by TypeMenuListener, and
     * entryIds holds the picked employee or route id.
     */
    TreeMap<Integer, PlanEntry> planEntries = new TreeMap<Integer, PlanEntry>();
    /**
     * Filled by each editable row's TextWatcher; clearSelections empties it.
     */
    TreeMap<Integer, String> remarks = new TreeMap<Integer, String>();
    TreeMap<Integer, Integer> entryTypes = new TreeMap<Integer, Integer>();
    TreeMap<Integer, Long> entryIds = new TreeMap<Integer, Long>();
    private RoutePlanDao routeRepo;
    private Long employeeId;
    SettingsStore preferences;
    /**
     * Counts back-button presses and only ever grows; see onGetPreviousMonthClicked.
     */
    int previousClicks = 0;
    Calendar todayCalendar;
    /**
     * Day for which the employee or route pick activity was started; onActivityResult stores the
     * returned id under it.
     */
    int pendingDay;
    Long localEmployeeId;
    Long routeId;
    LinearLayout.LayoutParams rowParams;
    private MonthPlanDao monthPlanRepo;
    private MonthPlanDayDetailStore planDetailRepo;

    /**
     * Day choice kept in planEntries; only the type and day are stored, and the button and text
     * field passed in are not kept.
     */
    public class PlanEntry {

        private int type;
        private int day;

        PlanEntry(int type, Button button, EditText editText, int day) {
            this.type = type;
            this.day = day;
        }

        public int getDay() {
            return day;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Builds the single LayoutParams reused for every row column and widget: full width, wrap
     * height, with margins read from dimension resources.
     */
    private LinearLayout.LayoutParams createRowLayoutParams(){
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layout.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layout.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layout.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        layout.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return  layout;
    }

    /**
     * Writes the month plan only when no plan exists for its MM-yyyy key (month index 2 gives
     * "03-" plus the year) and the month is the current one or later.
     */
    private void savePlan() {
        Date currentDate = new Date();
        String formattedMonthNumber = String.format("%02d", month + 1);
        if (monthPlanRepo.hasPlanForMonth(formattedMonthNumber+"-"+year)) return;
        int currentMonth = todayCalendar.get(Calendar.MONTH);
        Integer.parseInt(String.format("%02d", currentMonth + 1));
        int currentYear = todayCalendar.get(Calendar.YEAR);
        if (year > currentYear || (year == currentYear && month >= currentMonth)) {
            Integer status = 1;
            // Every day not disabled as past must have a choice: in a 30-day month with
            // pastDayCount 10, exactly 20 entries are needed, otherwise the user is asked to fill
            // all data and nothing is stored.
            if (planEntries.keySet().size() == daysInMonth - pastDayCount) {
                MonthPlan2 monthPlan = new MonthPlan2();
                monthPlan.setCompanyId(employeeDirectory.getCompanyId(preferences.getEmployeeId()));
                monthPlan.setAssignTo(preferences.getEmployeeId());
                try {
                    monthPlan.setMonthAndYear(formattedMonthNumber+"-"+year);
                } catch (Exception e) {
                }
                // New plans start with status 1 and dirty set; the click handler in addPlanRow
                // treats status 2 as approved.
                monthPlan.setStatus(status);
                monthPlan.setDirty(true);
                monthPlan.setCreatedBy(preferences.getEmployeeId());
                monthPlan.setCreatedTime(currentDate);
                monthPlan.setDeleted(false);
                monthPlan.setModifiedTime(currentDate);
                monthPlan.setModifiedBy(preferences.getEmployeeId());
                // The header is saved first because each detail below looks up its local plan id
                // by the same month key.
                monthPlanRepo.savePlan(monthPlan);
                // One detail per chosen day, visited in day order because the map is a TreeMap.
                for (Integer key : planEntries.keySet()) {
                    PlanEntry entry = planEntries.get(key);
                    MonthPlanDayWiseDetails model = new MonthPlanDayWiseDetails();
                    if (remarks.get(key) != null) {
                        model.setObjective(remarks.get(key).toString());
                    }
                    model.setType(entry.getType());
                    StringBuilder sb = new StringBuilder();
                    String monthDay = String.format("%02d", entry.getDay());
                    String month_value=String.format("%02d",month+1);
                    // Detail dates use zero-padded yyyy-MM-dd, so day 5 of month index 2 ends in
                    // "-03-05"; loadSavedPlan reads the day back from characters 8 to 10.
                    sb.append(year + "-" + month_value + "-" + monthDay);
                    model.setDate(sb.toString());
                    model.setMonthPlanLocalId(monthPlanRepo.getPlanIdByMonth(monthPlan.getMonthAndYear()));
                    // Employee days carry the employee id and route days the route plan id from
                    // entryIds; holiday, week off and leave days store only type and remark.
                    if (entryTypes.get(key).equals(2)) {
                        Long id = entryIds.get(key);
                        if (entry != null) {
                            model.setEmpId(id);
                        }
                    }
                    if (entryTypes.get(key).equals(1)) {
                        Long id = entryIds.get(key);
                        if (id != null) {
                            model.setRoutePlanId(id);
                        }
                    }
                    planDetailRepo.save(model);
                }
                Toast toast = Toast.makeText(getApplicationContext(), "Month plan saved", Toast.LENGTH_SHORT);
                toast.show();
                // Redraws from storage so the just-saved month appears read-only.
                loadSavedPlan();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Please fill all the data.", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
        }
    }

    /**
     * Redraws a stored month read-only; details come from the local plan id when it has any,
     * otherwise from the server plan id for the same month key.
     */
    private void loadSavedPlan() {
        String monthNumber = String.format("%02d", month + 1);
        long clientPlanId = monthPlanRepo.getPlanIdByMonth(monthNumber+"-"+year);
        long serverPlanId = monthPlanRepo.getRemotePlanIdByMonth(monthNumber+"-"+year);
        List<MonthPlanDayWiseDetails> planDetails = null;
        boolean hasPlanForMonth = monthPlanRepo.hasDayDetailsForClientPlan(clientPlanId);
        if (hasPlanForMonth) {
            planDetails = monthPlanRepo.getDayDetailsByClientPlanId(clientPlanId);
        } else {
            planDetails = monthPlanRepo.getDayDetailsByPlanId(serverPlanId);
        }
        // Get the first date from the plan
        String firstDate = planDetails.get(0).getDate();
        monthContainer.removeAllViews();
        int day = 0;
        // Pads days before the first planned day with disabled rows: if the first detail date ends
        // in "-04", days 1 to 3 get empty rows and day is left at 3.
        for (int i = 1; i < daysInMonth; i++) {
            int firstPlanDay = Integer.parseInt(firstDate.substring(8, 10));
            String.format("%02d", day);
            if(i < firstPlanDay) {
                dayCalendar.set(year, month, i);
                addEmptyRow(i);
                day = i;
            }
        }
        // Detail rows then take consecutive day numbers from day + 1, one per stored detail in
        // list order.
        if (planDetails != null){
            for (MonthPlanDayWiseDetails planDetail : planDetails) {
                day++;
                dayCalendar.set(year, month, day);
                addPlanRow(day, planDetail);
            }
        }
    }

    /**
     * Adds a disabled placeholder row for a day with no stored detail; dayCalendar must already be
     * on that day so the weekday label is right.
     */
    public void addEmptyRow(int dayNumber) {
        LinearLayout currentRow;
        LinearLayout container1;
        LinearLayout container2;
        EditText remarks;
        Button type;
        currentRow = new LinearLayout(this);
        currentRow.setOrientation(LinearLayout.HORIZONTAL);
        container1 = new LinearLayout(this);
        TextView dayText = new TextView(this);
        dayText.setText("Date");
        dayText.setText(monthName + " " + dayNumber + "\n");
        dayText.append(dayCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        dayText.setTextSize(20f);
        dayText.setPadding(2, 60, 2, 0);
        dayText.setGravity(Gravity.CENTER);
        container1.setGravity(Gravity.CENTER);
        container1.addView(dayText, rowParams);

        currentRow.addView(container1);
        container2 = new LinearLayout(this);
        container2.setLayoutParams(rowParams);
        container2.setOrientation(LinearLayout.VERTICAL);
        type = new Button(this);
        type.setBackgroundResource(0);
        type.setText("select type");
        type.setEnabled(false);
        container2.addView(type, rowParams);
        remarks = new EditText(this);
        remarks.setEnabled(false);
        container2.addView(remarks, rowParams);
        currentRow.addView(container2);
        monthContainer.addView(currentRow);
        /**
         * Setting up the line to differentiate between layouts.
         */
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3));
        view.setBackgroundColor(Color.parseColor("#B3B3B3"));
        monthContainer.addView(view);
    }

    /**
     * Adds a read-only row for a stored detail, with a date label that can open the day's route
     * plan and a label naming the route, the employee or the day type.
     */
    public void addPlanRow(int day, MonthPlanDayWiseDetails plan) {
        LinearLayout row;
        LinearLayout column1;
        LinearLayout column2;
        EditText remark;
        Button selectedRouteOrEmployee;
        row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        column1 = new LinearLayout(this);
        TextView display_date = new TextView(this);
        display_date.setText("Date");
        display_date.setText(monthName + " " + day + "\n");
        display_date.append(dayCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        display_date.setTextSize(20f);
        display_date.setPadding(2, 60, 2, 0);
        display_date.setGravity(Gravity.CENTER);
        display_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentMonth = String.format("%02d", month+1);
                // With the monthPlanApproval setting on (its default here), only a route day of a
                // month whose status is 2 opens; with it off, any route day opens. The date and an
                // isMonthPlan flag go into settings before MonthPlansActivity starts with the
                // route plan id.
                if(preferences.getBoolean("monthPlanApproval", true)) {
                    boolean isMonthPlansApprovalDone = monthPlanRepo.getStatusByMonth(currentMonth+"-"+year) == 2L;
                    if(isMonthPlansApprovalDone && plan.getType() == 1) {
                        preferences.setSetting("monthPlanCustomerCheckout", plan.getDate());
                        preferences.setSetting("isMonthPlan", "true");
                        Intent intent = new Intent(MonthPlanner.this, MonthPlansActivity.class);
                        intent.putExtra("routePlanId", plan.getRoutePlanId());
                        startActivity(intent);
                    }
                } else {
                    if (plan.getType() == 1) {
                        preferences.setSetting("monthPlanCustomerCheckout", plan.getDate());
                        preferences.setSetting("isMonthPlan", "true");
                        Intent intent = new Intent(MonthPlanner.this, MonthPlansActivity.class);
                        intent.putExtra("routePlanId", plan.getRoutePlanId());
                        startActivity(intent);
                    }
                }
            }
        });
        column1.setGravity(Gravity.CENTER);
        column1.addView(display_date, rowParams);
        row.addView(column1);
        column2 = new LinearLayout(this);
        column2.setLayoutParams(rowParams);
        column2.setOrientation(LinearLayout.VERTICAL);
        selectedRouteOrEmployee = new Button(this);
        selectedRouteOrEmployee.setBackgroundResource(0);
        selectedRouteOrEmployee.setEnabled(false);
        String employeeName = null;
        String routeName = null;
        plan.getEmpId();
        Long empId = plan.getEmpId();
        if (empId != null) {
            employeeName = employeeDirectory.getFullNameByEmpId(plan.getEmpId());
        }

        if (plan.getRoutePlanId() != null) {
            routeName = routeRepo.getPlanName(plan.getRoutePlanId());
        }
        // Right after a save, entryTypes still holds this session's choices and wins over the
        // stored type; after clearSelections it is empty and the stored type is used.
        int type;
        if(entryTypes.size() == 0){
            type = plan.getType();
        } else{
            type = entryTypes.get(day);
        }
        // Label mapping here is 1 route name, 2 employee full name, 3 Holiday, 4 week off, anything
        // else leave; a name stays null when its id is absent.
        if(type == 1){
            selectedRouteOrEmployee.setText(routeName);
        }else if(type == 2){
            selectedRouteOrEmployee.setText(employeeName);
        }else if(type == 3){
            selectedRouteOrEmployee.setText("Holiday");
        }else if(type == 4){
            selectedRouteOrEmployee.setText("week off");
        }else{
            selectedRouteOrEmployee.setText("leave");
        }
        column2.addView(selectedRouteOrEmployee, rowParams);
        remark = new EditText(this);

        // A stored objective wins; otherwise the remark typed in this session for the day is
        // shown.
        if (plan.getObjective() != null) {
            remark.setText(plan.getObjective());
        } else {
            String localRemark = remarks.get(day);
            remark.setText(localRemark);
        }
        remark.setEnabled(false);
        column2.addView(remark, rowParams);
        row.addView(column2);
        monthContainer.addView(row);
        /**
         * Setting up the line to differentiate between layouts.
         */
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3));
        view.setBackgroundColor(Color.parseColor("#B3B3B3"));
        monthContainer.addView(view);
    }

    /**
     * Returns the day count of monthIndex (0 to 11) in dayCalendar's current year, leaving
     * dayCalendar on day 1 of that month; out-of-range input or an exception gives 0.
     */
    public int getDaysInMonth(int monthIndex) {
        try {
            if ((monthIndex >= 0) && (monthIndex < 12)) {
                int year = dayCalendar.get(Calendar.YEAR);
                dayCalendar.set(year, monthIndex, 1);
                return dayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Reads month, year, name and length from monthCalendar, updates the title, then either
     * delegates to loadSavedPlan or builds one editable row per day.
     */
    public void renderCalendar() {
        month = monthCalendar.get(Calendar.MONTH);
        monthCalendar.get(Calendar.DAY_OF_MONTH);
        org.joda.time.LocalDate today = org.joda.time.LocalDate.now();
        int currentDay = today.getDayOfMonth();
        today.getMonthOfYear();
        baseMonth = monthCalendar.get(Calendar.MONTH);
        monthName = monthCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        year = monthCalendar.get(Calendar.YEAR);
        dayCalendar.set(Calendar.YEAR, year);
        daysInMonth = getDaysInMonth(month);
        titleView.setText(monthName + "\t" + year);
        String monthNumber = String.format("%02d", month + 1);
        // Any stored plan for the month switches to the read-only view and skips the editable
        // rows.
        boolean hasPlan = monthPlanRepo.hasPlanInMonth(monthNumber+"-"+year);
        if (hasPlan) {
            loadSavedPlan();
            return;
        }
        LinearLayout currentRow;
        LinearLayout container1;
        LinearLayout container2;
        EditText remarksText;
        Button type;
        monthContainer.removeAllViews();
        // Each pass moves monthCalendar to the day to get its weekday, and binds the remark
        // watcher to i, the final copy of the day number.
        for (int dayInMonth = 1; dayInMonth <= daysInMonth; dayInMonth++) {
            final int i = dayInMonth;
            monthCalendar.set(year, month, dayInMonth);
            currentRow = new LinearLayout(this);
            currentRow.setOrientation(LinearLayout.HORIZONTAL);
            container1 = new LinearLayout(this);
            TextView dayText = new TextView(this);
            dayText.setText("Date");
            dayText.setText(monthName + " " + dayInMonth + "\n");
            dayText.append(monthCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            dayText.setTextSize(20f);
            dayText.setPadding(2, 60, 2, 0);
            dayText.setGravity(Gravity.CENTER);
            container1.setGravity(Gravity.CENTER);
            container1.addView(dayText, rowParams);
            currentRow.addView(container1);
            container2 = new LinearLayout(this);
            container2.setLayoutParams(rowParams);
            container2.setOrientation(LinearLayout.VERTICAL);
            type = new Button(this);
            type.setBackgroundResource(0);
            type.setTextColor(getPrimaryColor());
            type.setText("select type");
            container2.addView(type, rowParams);
            remarksText = new EditText(this);
            remarksText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Non-empty text is stored, and clearing a field removes the remark for that
                    // day.
                    if (s.length() != 0) {
                        String trim = s.toString();
                        remarks.put(i, trim);
                    } else {
                        remarks.remove(i);
                    }
                }
            });
            container2.addView(remarksText, rowParams);
            currentRow.addView(container2);
            monthContainer.addView(currentRow);
            /**
             * Setting up the line to differentiate between layouts.
             */
            View view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 3));
            view.setBackgroundColor(Color.parseColor("#B3B3B3"));
            monthContainer.addView(view);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            int currentMonthIndex = Calendar.getInstance().get(Calendar.MONTH);
            // Rows in past years are disabled; in the current year, every day of an earlier month
            // and days below currentDay in the current month are disabled and counted in
            // pastDayCount for savePlan's completeness check.
            if (year < currentYear) {
                type.setEnabled(false);
                type.setTextColor(Color.parseColor("#696969"));
                remarksText.setEnabled(false);
            } else if (year == currentYear && (baseMonth < currentMonthIndex || (baseMonth == currentMonthIndex && dayInMonth < currentDay))) {
                pastDayCount++;
                type.setEnabled(false);
                type.setTextColor(Color.parseColor("#696969"));
                remarksText.setEnabled(false);
            }

            // The listener is attached even to disabled buttons, but a disabled button does not
            // deliver clicks.
            type.setOnClickListener(new DayClickListener(MonthPlanner.this, type, dayInMonth, remarksText));
        }
    }

    /**
     * Resets the per-month selections, remarks included, before another month is rendered.
     */
    public void clearSelections() {
        pastDayCount = 0;
        remarks.clear();
        entryTypes.clear();
        planEntries.clear();
        entryIds.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EffortApplication.setPendingAction(null);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("orientation")) {
                data.getExtras().getString("orientation");
            }
            if (requestCode == 11) {
                localEmployeeId = data.getLongExtra("localEmployeeId", 0);
                routeId = 0L;
                employeeId = data.getLongExtra("EmployeeId", 0);
                // The name is looked up by local row id but the server EmployeeId is what gets
                // stored; a zero or unknown local id leaves the day without an id.
                if (localEmployeeId != 0) {
                    if (employeeDirectory.existsRowId(localEmployeeId)) {
                        String employeeFullName = employeeDirectory.getFullNameByRowId(localEmployeeId);
                        pendingButton.setText(employeeFullName);
                        entryIds.put(pendingDay, employeeId);
                    }
                }
            }

            if (requestCode == 12) {
                routeId = data.getLongExtra("RouteId", 0);
                localEmployeeId = 0L;
                String routeName = routeRepo.getPlanName(routeId);
                pendingButton.setText(routeName);
                entryIds.put(pendingDay, routeId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawerFragment != null && drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stores, calendars and rowParams are set before renderCalendar, which needs all of them;
        // the drawer is configured after the first render.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_planner);
        preferences = SettingsStore.getInstance(getApplicationContext());
        planDetailRepo = MonthPlanDayDetailStore.getInstance(getApplicationContext());
        monthPlanRepo = MonthPlanDao.getInstance(getApplicationContext());
        AppUtils.initialize(getApplicationContext());
        monthOffset = Calendar.getInstance().get(Calendar.MONTH);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        employeeDirectory = EmployeeDao.getInstance(getApplicationContext());
        routeRepo = RoutePlanDao.getInstance(getApplicationContext());
        preferences = SettingsStore.getInstance(
                getApplicationContext());
        dayCalendar = Calendar.getInstance();
        monthCalendar = Calendar.getInstance();
        todayCalendar = Calendar.getInstance();
        rowParams = createRowLayoutParams();
        previousButton = (Button) findViewById(R.id.previous);
        setButtonTextColor(previousButton);
        nextButton = (Button) findViewById(R.id.next);
        setButtonTextColor(nextButton);
        titleView = (TextView) findViewById(R.id.cardTitle);
        monthContainer = (LinearLayout) findViewById(R.id.LinearLayout);
        renderCalendar();
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(
                R.id.drawerFragment);
        drawerFragment.configure(38, preferences.getHtmlString("label_month_plan_plural", "Month planner"), null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the month plan menu and shows its save item.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.month_plan, menu);
        menu.findItem(R.id.saveForm).setVisible(true);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    public void onGetNextMonthClicked(View view) {
        // Moves one month forward; selections are cleared first so pastDayCount and the maps start
        // empty for the new month.
        monthCalendar.add(Calendar.MONTH, 1);
        monthOffset += 1;
        clearSelections();
        renderCalendar();
    }

    public void onGetPreviousMonthClicked(View view) {
        previousClicks += 1;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // The first back press is always allowed, later ones only while the displayed year is not
        // before the current year, so once the view reaches an earlier year further presses do
        // nothing.
        if (previousClicks == 1 || (previousClicks > 1 && year >= currentYear)) {
            monthCalendar.add(Calendar.MONTH, -1);
            monthOffset -= 1;
            clearSelections();
            renderCalendar();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        // Any item the drawer does not handle is treated as save.
        AppUtils.logAction("menuActionClick", "save", "From form", getClass().getSimpleName());
        savePlan();
        return false;
    }

    @Override
    public void reload() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume records the screen, refreshes the session and starts a data sync.
        AppUtils.trackActivity(this);
        AppUtils.refreshSession(getApplicationContext());
        AppUtils.syncData(getApplicationContext());
        EffortApplication.activityResumed();
    }
}
