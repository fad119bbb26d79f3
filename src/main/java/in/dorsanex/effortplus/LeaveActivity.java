/*
 * A leave: with "_id" 0 the form that applies for one, else the leave's details in
 * ViewLeaveFragment. The form takes the leave type, the first and last day and, in leave apply
 * mode 3, whether each end is a full day (0), the first half (1) or the second half (2). It refuses
 * a last day before the first and a leave that overlaps another of the employee's leaves, and saves
 * the new leave as applied (status 0) for the next sync. The employee's own leave that is not
 * cancelled can be cancelled from the menu.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class LeaveActivity extends BaseActivity {

    private static final int MENU_CANCEL = 1;
    private static final String[] HALF_DAYS = {"Full day", "First half", "Second half"};

    private LeaveStore leaveStore;
    private SettingsStore preferences;
    private Leave leave;
    private final Calendar fromDay = Calendar.getInstance();
    private final Calendar toDay = Calendar.getInstance();
    private SimpleDateFormat dateFormat;
    private Cursor leaveTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        leaveStore = LeaveStore.getInstance(getApplicationContext());
        preferences = SettingsStore.getInstance(getApplicationContext());
        dateFormat = AppUtils.getDisplayDateFormat(getApplicationContext());
        long leaveId = getIntent().getLongExtra("_id", 0L);
        leave = leaveId == 0L ? null : leaveStore.findById(leaveId);
        setContentView(R.layout.activity_leave);
        showToolbar(leave == null ? "Apply leave" : "Leave");
        if (leave == null) {
            getSupportFragmentManager().beginTransaction()
                    .hide(getSupportFragmentManager().findFragmentById(R.id.viewLeaveFragment)).commit();
            showApplyForm();
        } else {
            findViewById(R.id.leaveApplyLayout).setVisibility(View.GONE);
            showLeave();
        }
    }

    private void showLeave() {
        ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.viewLeaveFragment).getView();
        Long employeeId = leave.getEmployeeId() == null || leave.getEmployeeId() == 0L
                ? preferences.getLong("employeeId", 0L) : leave.getEmployeeId();
        addDetailRow(details, preferences.getStringOr("label_employee_singular", "Employee"),
                EmployeeDao.getInstance(getApplicationContext()).getFullNameByEmpId(employeeId));
        Long typeId = leave.getLeaveTypeId();
        addDetailRow(details, "Type", typeId == null || typeId == 0L ? "Leave"
                : EntityDao.getInstance(getApplicationContext()).getLeaveTypeName(typeId));
        addDetailRow(details, "From", formatDay(leave.getFromDate(), leave.getFromTimeOfLeave()));
        addDetailRow(details, "To", formatDay(leave.getToDate(), leave.getToTimeOfLeave()));
        addDetailRow(details, "Status", leave.isCancelled() ? "Leave Cancelled" : statusText(leave.getStatus()));
    }

    private String formatDay(Date day, Integer halfDay) {
        if (day == null) {
            return null;
        }
        return dateFormat.format(day) + (halfDay == null ? "" : " (" + HALF_DAYS[halfDay].toLowerCase() + ")");
    }

    /** 0 is applied, 1 approved, 2 rejected. */
    private static String statusText(Integer status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case 0:
                return "Applied for leave";
            case 1:
                return "Leave Approved";
            case 2:
                return "Leave Rejected";
            default:
                return null;
        }
    }

    private void showApplyForm() {
        final Spinner typeSpinner = findViewById(R.id.leaveTypeSpinner);
        Cursor types = getContentResolver().query(EffortProvider.LeaveTypes.CONTENT_URI,
                EffortProvider.LeaveTypes.PROJECTION, null, null, "name");
        leaveTypes = types;
        SimpleCursorAdapter typeAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, types,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        final Spinner fromHalfSpinner = findViewById(R.id.fromHalfDaySpinner);
        final Spinner toHalfSpinner = findViewById(R.id.toHalfDaySpinner);
        boolean halfDays = preferences.getInt("leaveApplyMode", 1) == 3;
        for (Spinner spinner : new Spinner[]{fromHalfSpinner, toHalfSpinner}) {
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, HALF_DAYS));
            spinner.setVisibility(halfDays ? View.VISIBLE : View.GONE);
        }
        final Button fromButton = findViewById(R.id.fromDateButton);
        final Button toButton = findViewById(R.id.toDateButton);
        bindDayButton(fromButton, fromDay, "From: ");
        bindDayButton(toButton, toDay, "To: ");
        Button applyButton = findViewById(R.id.applyLeaveButton);
        styleButton(applyButton);
        applyButton.setOnClickListener(v -> apply(typeSpinner.getSelectedItemId(),
                fromHalfSpinner.getSelectedItemPosition(), toHalfSpinner.getSelectedItemPosition()));
    }

    private void bindDayButton(final Button button, final Calendar day, final String prefix) {
        setButtonTextColor(button);
        button.setText(prefix + dateFormat.format(day.getTime()));
        button.setOnClickListener(v -> new DatePickerDialog(this, (DatePicker view, int year, int month, int dayOfMonth) -> {
            day.set(year, month, dayOfMonth);
            button.setText(prefix + dateFormat.format(day.getTime()));
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show());
    }

    private static Date startOfDay(Calendar day) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTime();
    }

    /**
     * A leave runs to the end of its last day, as LeaveStore.countOverlapping compares it: a first
     * half (1) on the last day ends 12 hours earlier, a second half (2) on the first day starts 12
     * hours later.
     */
    private static Date endOfDay(Calendar day) {
        Calendar end = Calendar.getInstance();
        end.setTime(startOfDay(day));
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.SECOND, -1);
        return end.getTime();
    }

    void apply(long leaveTypeId, int fromHalfDay, int toHalfDay) {
        Date from = startOfDay(fromDay);
        Date to = endOfDay(toDay);
        if (to.before(from)) {
            Toast.makeText(this, "The last day of the leave is before its first day", Toast.LENGTH_LONG).show();
            return;
        }
        String employeeId = String.valueOf(preferences.getLong("employeeId", 0L));
        if (leaveStore.countOverlapping(DateUtils2.formatDate(from), DateUtils2.formatDate(to), 0L, employeeId,
                fromHalfDay, toHalfDay) > 0) {
            Toast.makeText(this, "You have already applied for leave on these days", Toast.LENGTH_LONG).show();
            return;
        }
        Leave newLeave = new Leave();
        newLeave.setEmployeeId(Long.valueOf(employeeId));
        newLeave.setLeaveTypeId(leaveTypeId);
        newLeave.setFromDate(from);
        newLeave.setToDate(to);
        newLeave.setFromTimeOfLeave(fromHalfDay);
        newLeave.setToTimeOfLeave(toHalfDay);
        newLeave.setStatus(0);
        newLeave.setCancelled(false);
        newLeave.setDeleted(false);
        newLeave.setDirty(true);
        leaveStore.upsertLeave(newLeave, null);
        AppUtils.startSync(getApplicationContext(), "LeaveActivity");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (leaveTypes != null && !leaveTypes.isClosed()) {
            leaveTypes.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (leave != null && !leave.isCancelled()
                && (leave.getEmployeeId() == null || leave.getEmployeeId() == preferences.getLong("employeeId", 0L))) {
            menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, "Cancel leave");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CANCEL) {
            leaveStore.cancelLeave(leave.getId());
            AppUtils.startSync(getApplicationContext(), "LeaveActivity");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
