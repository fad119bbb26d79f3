/*
 * Shows an employee's leave types as a list with quota, used and available days for the current
 * leave period. onCreate wires the DAOs and the RecyclerView, starts a CursorLoader over the leave
 * types, reads the employee from the intent or saved state, and precomputes the yearly and monthly
 * window strings. When the loader delivers, the cursor goes to LeaveTypesAdapter. Its bindView
 * picks a window by the type's period name, sums the employee's leave in that window through
 * LeaveDao, and subtracts the total from the quota. reload restarts the same loader so every row
 * is rebound.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.LeaveTypeQuotaBoundDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LeaveTypesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, Reloadable {
    private RecyclerView leaveTypesList;
    private LeaveTypesAdapter adapter;
    private ProgressBar progressSpinner;
    private Context context;
    private Toolbar toolbar;
    private LeaveTypeQuotaBoundDao balanceRepository;
    private SettingsStore preferenceStore;
    private EntityDao leaveTypeRepository;
    private LeaveDao leaveQuotaRepository;
    private Long employeeId;
    private String employeeName;
    /**
     * Maps a month name stored in the "yearStarts" preference to its month number. onCreate
     * replaces it with AppUtils.getMonthIndexMap() before setYearRange reads it, and being static
     * it is shared by every instance.
     */
    public static HashMap<String, Integer> yearStartIndex = new HashMap<String, Integer>();
    Double lastBalance;
    double lastBalanceValue;
    /**
     * Holds quota minus used for the most recently bound row whose used count was positive; the
     * local of the same name in bindView shadows it.
     */
    Double  remainingLeave;

    /**
     * Window boundary strings are filled once in onCreate and read by bindView for Monthly and
     * Yearly types. reload does not recompute them, so a screen kept open across a period boundary
     * keeps the old window.
     */
    String monthRangeStart;
    String monthRangeEnd;
    String yearRangeStart;
    String yearRangeEnd;
    int currentYear;

    /**
     * Finds the month window around now: AppUtils.getMonthStartDate gives a start from the
     * "monthStarts" preference and the end is one month later. When that start lies after now,
     * both move back one month. The stored range runs from 18:30:00 on the day before the start to
     * 18:29:59 on the end date.
     */
    private void setMonthRange(Calendar calendar, int currentYear, int monthSelected) {
        String monthStartDate, monthEndDate;
        //month range for all apply modes
        Date currentDate = calendar.getTime();
        String monthStarts = preferenceStore.getString("monthStarts");
        monthStartDate = AppUtils.getMonthStartDate(AppUtils.formatDateTime(currentDate), monthStarts);
        monthEndDate = AppUtils.addMonths(monthStartDate, 1);
        if (!AppUtils.isDateInRange(monthStartDate, monthEndDate, AppUtils.formatDateTime(currentDate))) {
            if (AppUtils.isDateAfter(monthStartDate, AppUtils.formatDateTime(currentDate))) {
                monthStartDate = AppUtils.addMonths(monthStartDate, -1);
                monthEndDate = AppUtils.addMonths(monthStartDate, 1);
                monthStartDate = AppUtils.subtractDays(monthStartDate, 1);

            } else {
                // When the start is not after now but now is still outside the window, only the
                // start is moved back a day and the end is kept.
                monthStartDate = AppUtils.subtractDays(monthStartDate, 1);

            }
        } else {
            monthStartDate = AppUtils.subtractDays(monthStartDate, 1);

        }
        // Only the date part before the first space is kept, so any time AppUtils returns is
        // replaced by the fixed boundary times.
        monthRangeStart = monthStartDate.split(" ")[0] + " " + "18:30:00";
        monthRangeEnd = monthEndDate.split(" ")[0] + " " + "18:29:59";

    }

    /**
     * Builds the leave-year window for the given year from "yearStarts" (a month name, turned into
     * its number through yearStartIndex) and "yearStartsDate" (the day). It shifts the window back
     * a year when the start lies after now and uses the same 18:30:00 and 18:29:59 boundaries as
     * setMonthRange.
     */
    private void setYearRange(Calendar calendar, int year) {

        String startYearDate, endYearDate;
        String yearStartsDatePreference = preferenceStore.getString("yearStarts");
        int yearMonth = 0;

        // The stored name must be a key of yearStartIndex; when the preference is null, the month
        // index stays 0, giving month "00".
        if (yearStartsDatePreference != null) {
            yearMonth = yearStartIndex.get(yearStartsDatePreference);
        }

        String yearMonthStr = "";
        // Pads the month to two digits for the "yyyy-MM-dd" string built below.
        if (yearMonth < 10) {
            yearMonthStr = "0" + yearMonth;
        } else {
            yearMonthStr = "" + yearMonth;
        }

        //year range for the yearly leave period
        Date currentDate = calendar.getTime();
        String yearStartDatePreferenceValue = preferenceStore.getString("yearStartsDate");
        Integer.parseInt(yearMonthStr);
        Integer.parseInt(new SimpleDateFormat("MM", Locale.US).format(calendar.getTime()));
        // With month index 4 and day preference "01", the start is the year followed by "-04-01",
        // and AppUtils.addYears gives the same day one year on as the end.
        startYearDate = year + "-" + yearMonthStr + "-" + yearStartDatePreferenceValue;

        endYearDate = AppUtils.addYears(startYearDate, 1);

        if (!AppUtils.isDateInRange(startYearDate, endYearDate, AppUtils.formatDateTime(currentDate))) {

            if (AppUtils.isDateAfter(startYearDate, AppUtils.formatDateTime(currentDate))) {
                startYearDate = AppUtils.addYears(startYearDate, -1);
                endYearDate = AppUtils.addYears(startYearDate, 1);
                startYearDate = AppUtils.subtractDays(startYearDate, 1);

            } else {
                startYearDate = AppUtils.subtractDays(startYearDate, 1);

            }

        } else {
            startYearDate = AppUtils.subtractDays(startYearDate, 1);

        }
        yearRangeStart = startYearDate.split(" ")[0] + " " + "18:30:00";
        yearRangeEnd = endYearDate.split(" ")[0] + " " + "18:29:59";
    }
    /**
     * Binds each leave-type cursor row to one list item; its constructor also sets the activity's
     * leaveQuotaRepository, which onCreate assigns before creating the adapter.
     */
    public class LeaveTypesAdapter extends app.adapters.CursorRecyclerAdapter<LeaveTypesAdapter.LeaveTypeViewHolder> {
        public AdapterView.OnItemClickListener onItemClickListener;

        public LeaveTypesAdapter(final Context context, final Cursor cursor) {
            super(context, cursor);
            leaveQuotaRepository = LeaveDao.getInstance(context);
        }

        @Override
        public void bindView(final LeaveTypeViewHolder viewHolder, Cursor cursor) {
            // Columns are read by position (0 id, 1 name, 4 period id), so they depend on the
            // column order of EffortProvider.LeaveTypes.PROJECTION.
            Long leaveTypeId = cursor.getLong(0);
            Long periodId = cursor.getLong(4);
            String period = "";
            // A period id of 0 means the type has no period; the empty name then selects the
            // calendar-year fallback below.
            if (periodId != 0) {
                period = leaveTypeRepository.getNameById(periodId);
            } else {
                period = "";
            }
            leaveQuotaRepository.getUsedQuota(leaveTypeId, employeeId);
            leaveQuotaRepository.getEmpwiseLeaveQuota(leaveTypeId, employeeId);
            Double leaveQuota =
                    leaveQuotaRepository.getEmpwiseLeaveQuota(leaveTypeId, employeeId);

            viewHolder.typeText.setText(cursor.getString(1));
            viewHolder.quotaText.setText(leaveQuota + "");
            Long leaveCount =0l;
            double halfdays =0;
            double wholeday = 0;
            String toDate ="";
            String fromDate  ="";
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);


            // Period names are matched ignoring case; a name other than Yearly, Monthly or Weekly
            // leaves both dates empty, and those empty strings are passed to getLeaves.
            if (!TextUtils.isEmpty(period)) {
                if(period.equalsIgnoreCase("Yearly")){
                    toDate = yearRangeEnd;
                    fromDate = yearRangeStart;
                }else if(period.equalsIgnoreCase("Monthly")){
                    toDate = monthRangeEnd;
                    fromDate = monthRangeStart;
                }else if(period.equalsIgnoreCase("Weekly")){
                    // The weekly window is computed per row here: the start comes from the
                    // "weekStarts" preference and the end is seven days later, and both move back
                    // a week when the start is after now.
                    String startDate = "", endDate = "";
                    Date currentDate = calendar.getTime();
                    String weekStarts = preferenceStore.getString("weekStarts");
                    startDate = AppUtils.getWeekStartDate(AppUtils.formatDateTime(currentDate),
                            weekStarts);
                    endDate = AppUtils.addDays(startDate, 7);
                    if (!AppUtils.isDateInRange(startDate, endDate, AppUtils.formatDateTime(currentDate))) {
                        if (AppUtils.isDateAfter(startDate, AppUtils.formatDateTime(currentDate))) {
                            startDate = AppUtils.addDays(startDate, -7);
                            endDate = AppUtils.addDays(startDate, 7);
                            startDate = AppUtils.subtractDays(startDate, 1);

                        } else {
                            startDate = AppUtils.subtractDays(startDate, 1);

                        }

                    } else {
                        startDate = AppUtils.subtractDays(startDate, 1);

                    }


                    toDate = endDate.split(" ")[0] + " " + "18:29:59";
                    fromDate = startDate + " " + "18:30:00";
                }

            }else{
                // With no period, the window is the calendar year, from 18:30:00 on 31 December of
                // the previous year to 18:29:59 on 31 December of the current year.
                toDate =(year)+"-"+12+"-"+31+" "+"18:29:59";
                fromDate =(year-1)+"-"+12+"-"+31+" "+"18:30:00";
            }
            // For each leave in the window, the days in range and the two per-leave counts are
            // summed. A null or empty list leaves all three totals at zero.
            List<Leave> list  =leaveQuotaRepository.getLeaves(leaveTypeId, employeeId,fromDate,toDate);
             if(list != null && list.size() >0){
                 for (Leave model :
                         list) {
                     Long days = leaveQuotaRepository.getLeaveDaysInRange(model.getId(), leaveTypeId, employeeId, fromDate, toDate);
                     int countLeaves = leaveQuotaRepository.countLeaves(model.getId(), leaveTypeId, employeeId, fromDate, toDate);
                     int countHalf = leaveQuotaRepository.countHalfDayLeaves(model.getId(), leaveTypeId, employeeId, fromDate, toDate);

                     leaveCount = days + leaveCount ;
                      halfdays = halfdays + countLeaves ;
                      wholeday = wholeday + countHalf ;
                 }

             }
             Double  remainingLeave =0d;
             // only a positive count is subtracted
             double wholeDays = wholeday > 0 ? wholeday : 0.0;

             // Used days are leaveCount minus half of halfdays, minus wholeDays. For example,
             // leaveCount 5, halfdays 2 and wholeDays 1 give (5 - 1) - 1 = 3; with halfdays 0 the
             // halving term is skipped, giving 5 - 1 = 4.
             if(halfdays > 0){
                 remainingLeave = ( leaveCount.doubleValue() - (halfdays / 2) ) - wholeDays;
             }else {
                 remainingLeave = leaveCount.doubleValue() - wholeDays;
             }


            // The mode defaults to 1 when unset. Rows get used and available values only in modes
            // 1, 2 and 3; in any other mode only the name and quota are written.
            int applyMode = preferenceStore.getInt("leaveApplyMode",1);
            if(applyMode == 3 || applyMode == 1 || applyMode == 2) {
                // A zero quota shows "0.0" for the quota and "NA" for available, with just the
                // used count.
                if (leaveQuota != 0) {

                    if (remainingLeave != null && remainingLeave > 0) {
                        lastBalance = balanceRepository.findLowerBound(leaveTypeId);
                        // The lower bound value is read only when one exists for this type.
                        if (lastBalance != null) {
                            lastBalanceValue = balanceRepository.findLowerBound(leaveTypeId);
                        }
                        // LeaveTypesActivity.this is needed because the local remainingLeave
                        // shadows the field; a quota of 10 with 3 used shows 7.0 available.
                        LeaveTypesActivity.this.remainingLeave = leaveQuota - remainingLeave;
                        viewHolder.availableText.setText(LeaveTypesActivity.this.remainingLeave + "");
                        viewHolder.usedText.setText(remainingLeave + "");
                    } else if (remainingLeave != null) {
                        viewHolder.availableText.setText((leaveQuota - remainingLeave) + "");
                        viewHolder.usedText.setText(remainingLeave + "");
                    }
                } else {
                    viewHolder.quotaText.setText("0.0");
                    viewHolder.availableText.setText("NA");
                    viewHolder.usedText.setText((remainingLeave == null ? 0.0 : remainingLeave) + "");
                }
                // Available turns red only when used exceeds a nonzero quota: quota 10 with 12
                // used gives -2 and turns red, while 10 used gives 0 and stays completed_color.
                if ((leaveQuota != 0) && remainingLeave != null && (leaveQuota - remainingLeave) < 0 && leaveQuota <= remainingLeave) {
                    viewHolder.availableText.setTextColor(Color.RED);
                } else {
                    viewHolder.availableText.setTextColor(getResources().getColor(R.color.completed_color));
                }
            }


        }

        @Override
        public LeaveTypeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_leave_types, parent, false);
            return new LeaveTypeViewHolder(view);
        }

        public class LeaveTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView typeText;
            private final TextView quotaText;
            private final TextView availableText;
            private final TextView usedText;
            /**
             * Looks up the four text views once per inflated item, so bindView only sets text and
             * colour.
             */
            public LeaveTypeViewHolder(final View itemView) {
				super(itemView);
                typeText = (TextView) itemView.findViewById(R.id.leaveTypeTV);
                quotaText = (TextView) itemView.findViewById(R.id.leaveQuotaTV);
                usedText = (TextView) itemView.findViewById(R.id.leaveQuotaUsedTV);
                availableText = (TextView) itemView.findViewById(R.id.availableQuotaTV);
				LinearLayout mainLinearLayout = (LinearLayout) itemView.findViewById(R.id.leaveQuotaLinearLayout);

			}

			@Override
			public void onClick(View v) {

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Restarting loader 0 discards the current query and runs onCreateLoader again, so
	 * onLoadFinished delivers a fresh cursor.
	 */
	@Override
	public void reload() {

		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Drops the adapter's cursor when the loader resets, so rows stop reading a cursor the
	 * CursorLoader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_types);
		context = this;
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		progressSpinner.setVisibility(View.GONE);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

        balanceRepository = LeaveTypeQuotaBoundDao.getInstance(getApplicationContext());
		LeaveStore.getInstance(getApplicationContext());
		preferenceStore = SettingsStore.getInstance(getApplicationContext());
		leaveTypeRepository = EntityDao.getInstance(getApplicationContext());
        leaveQuotaRepository = LeaveDao.getInstance(getApplicationContext());

		leaveTypesList = (RecyclerView) findViewById(R.id.leaveTypesRecyclerView);
		leaveTypesList.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		leaveTypesList.setLayoutManager(layoutManager);
		adapter = new LeaveTypesAdapter(context, null);
		leaveTypesList.setAdapter(adapter);

		// Loader results reach the adapter only once the activity has started, which is after this
		// method has set employeeId and the range fields that bindView reads.
		getSupportLoaderManager().initLoader(0, null, this);

		ActionBar actionBar = getSupportActionBar();
		AppUtils.checkNotNull(actionBar);

		actionBar.setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			// Without the extra, the employee id defaults to 0.
			employeeId = getIntent().getLongExtra("localEmployeeId", 0l);
			employeeName = getIntent().getStringExtra("empName");
		} else {
			employeeId = savedInstanceState.getLong("localEmployeeId");
			employeeName = savedInstanceState.getString("empName");
		}

		if (!TextUtils.isEmpty(employeeName)) {
			actionBar.setSubtitle(employeeName);
		}
		// The month map must be ready before setYearRange looks up the "yearStarts" name in it.
		AppUtils.initMonthNames();
		yearStartIndex = AppUtils.getMonthIndexMap();

		Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = Integer.parseInt(new SimpleDateFormat("MM", Locale.US).format(calendar.getTime()));

        setYearRange(calendar, currentYear);
        setMonthRange(calendar, currentYear, currentMonth);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
		// Queries every leave type with no selection, ordered by _ID, so rows keep a stable order
		// across reloads.
		return new CursorLoader(getApplicationContext(), EffortProvider.LeaveTypes.CONTENT_URI,
				EffortProvider.LeaveTypes.PROJECTION, null, null,
				BaseColumns._ID);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// The toolbar's home arrow behaves like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.prepareOnResume(this);
		AppUtils.refreshOnResume(getApplicationContext());
		AppUtils.checkOnResume(getApplicationContext());
		EffortApplication.activityResumed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id and name are saved so the subtitle is restored after recreation.
		outState.putLong("localEmployeeId", employeeId);
		outState.putString("empName", employeeName);
	}
}
