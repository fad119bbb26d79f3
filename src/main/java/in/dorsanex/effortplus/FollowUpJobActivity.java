/*
 * Screen that prepares a follow-up job and returns it to the calling activity as a serialized Job
 * in the result intent. onCreate loads or creates the job, saving a fresh one when no _id is
 * given. It then fills the job from the parent job or from intent extras in initJobFromIntent, and
 * shows type, date, time and description through populateTypeSpinner. The date, time and type
 * pickers edit currentJob in memory, and saveFormToJob copies the description and customer details
 * into it before every exit or state save. Both the create and cancel paths finish with RESULT_OK,
 * and the created extra tells the caller which one ran.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.TaggedDatePickerDialog;
import in.dorsanex.common.TaggedTimePickerDialog;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobStateDao;
import in.dorsanex.effortplus.dao.JobTypeStore;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobType;
import in.dorsanex.siemens.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class FollowUpJobActivity
extends BaseActivity
implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	private Button cancelFollowupJobButton;
	private Button createFollowupJobButton;
	private Button startDateButton;
	private Button startTimeButton;
	private EditText descriptionEditText;
	private Spinner typeSpinner;
	private TaggedDatePickerDialog startDatePicker;
	private TaggedTimePickerDialog startTimePicker;
	private SettingsStore settings;
	private JobsDao jobRepository;
	Context appContext;
	private View descriptionEditLayout;
	private View typeEditLayout;
	/**
	 * Zero means no stored job was given; onCreate then creates and saves a blank follow-up job
	 * and replaces this with its local id.
	 */
	private long localJobId = 0L;
	/**
	 * Edited in memory only: after the first save of a new job, this screen never writes it back
	 * to jobRepository. It is handed back through the result intent and the saved instance state
	 * instead.
	 */
	private Job currentJob;
	private JobTypeStore jobTypeRepository;
	private JobStateDao jobStateDao;
	private List<JobType> jobTypeList;
	private ProgressBar progressSpinner;
	private String jobLabel;
	/**
	 * Job this follow-up derives from; when present it supplies the type, title and parent id, and
	 * its customer takes precedence in saveFormToJob.
	 */
	private Job parentJob;
	private Toolbar toolbar;
	/**
	 * Queried only for whether the job already has history; if it does, the type spinner is
	 * disabled.
	 */
	private JobHistoryDao jobHistoryDao;

	/**
	 * Returns only the current hour and minute, because clear() resets every other field,
	 * including the day, seconds and milliseconds, to the calendar defaults. At 14:37:52 the
	 * result has hour 14, minute 37 and zero seconds, on the calendar's default day.
	 */
	private static Date currentHourMinute() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		calendar.clear();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return calendar.getTime();
	}

	/**
	 * Linear search returning the first position whose type id equals typeId, or -1 when the list is
	 * null or holds no such id. These positions match the spinner because typeLabels walks the
	 * list in the same order.
	 */
	private int findTypeIndex(int typeId) {
		if (jobTypeList == null) {
			return -1;
		}
		int count = jobTypeList.size();
		for (int i = 0; i < count; ++i) {
			if (jobTypeList.get(i).getId() != typeId) continue;
			return i;
		}
		return -1;
	}

	/**
	 * Rebuilds the adapter on each call, so the spinner always mirrors jobTypeList; it runs from
	 * onCreate and again from the selection listener after a type change.
	 */
	private void populateTypeSpinner() {
		// A null job means the repository had no row for localJobId; only a toast is shown and the
		// form stays unfilled.
		if (currentJob == null) {
			Toast.makeText(this, jobLabel + " is no longer available locally.", Toast.LENGTH_LONG).show();
			return;
		}
		updateDateTexts();
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeLabels());
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(arrayAdapter);
		if (currentJob.getTypeId() != null) {
			int typeIndex = findTypeIndex(currentJob.getTypeId().intValue());
			// A type id missing from jobTypeList falls back to position 0. currentJob keeps the
			// stale id until the listener sees a selection that differs from it.
			if (typeIndex == -1) {
				Toast.makeText(this, jobLabel + " type " + currentJob.getTypeId() + " is no longer available. Picking the first available " + jobLabel.toLowerCase() + " type.", Toast.LENGTH_LONG).show();
				typeSpinner.setSelection(0);
			} else {
				typeSpinner.setSelection(typeIndex);
			}
			// The listener is attached only when the job has a type id, so for a job with none,
			// spinner changes are never written back.
			typeSpinner.setOnItemSelectedListener(new JobTypeSelectionListener());
		}
		// The type is locked once the job has history.
		typeSpinner.setEnabled(!jobHistoryDao.hasHistory(localJobId));
		descriptionEditText.setText(currentJob.getDescription());
	}

	/**
	 * Returns names in jobTypeList order, so spinner position n maps to jobTypeList.get(n);
	 * returns null when no types were loaded.
	 */
	private List<String> typeLabels() {
		if (jobTypeList == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		Iterator<JobType> iterator = jobTypeList.iterator();
		while (iterator.hasNext()) {
			names.add(iterator.next().getName());
		}
		return names;
	}

	/**
	 * Both buttons format the same start time, one as a date and one as a time of day; the end
	 * time is never displayed.
	 */
	private void updateDateTexts() {
		SimpleDateFormat dateFormat = AppUtils.createDateFormat(getApplicationContext());
		SimpleDateFormat timeFormat = AppUtils.createTimeFormat(getApplicationContext());
		startDateButton.setText(dateFormat.format(currentJob.getStartTime()));
		startTimeButton.setText(timeFormat.format(currentJob.getStartTime()));
	}

	/**
	 * Copies the trimmed description into currentJob and snapshots the customer details onto it,
	 * with the parent job's customer winning over the job's own. If neither id resolves to a
	 * customer, the customer id is cleared.
	 */
	private void saveFormToJob() {
		currentJob.setDescription(AppUtils.getTrimmedText(descriptionEditText));
		CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
		Customer customer = null;
		if (parentJob != null && parentJob.getLocalCustomerId() != null) {
			customer = customerRepository.getCustomer(parentJob.getLocalCustomerId());
		} else if (currentJob.getLocalCustomerId() != null) {
			customer = customerRepository.getCustomer(currentJob.getLocalCustomerId());
		}
		// For example, when parent customer 7 is found, 7's name, address parts and coordinates
		// are copied and the details-copied flag is set.
		if (customer != null) {
			currentJob.setLocalCustomerId(customer.getLocalId());
			currentJob.setCustomerName(customer.getName());
			currentJob.setCustomerLatitude(customer.getLatitude());
			currentJob.setCustomerStreet(customer.getStreet());
			currentJob.setCustomerArea(customer.getArea());
			currentJob.setCustomerCity(customer.getCity());
			currentJob.setCustomerState(customer.getState());
			currentJob.setCustomerLongitude(customer.getLongitude());
			currentJob.setCustomerPincode(customer.getPincode());
			currentJob.setCustomerDetailsCopied(true);
			currentJob.setCustomerCountry(customer.getCountry());
			currentJob.setCustomerLandmark(customer.getLandmark());
		} else {
			currentJob.setLocalCustomerId(null);
		}
	}

	/**
	 * Reports RESULT_OK (-1) with created=false and the current job, so the caller still receives
	 * the edits on cancel.
	 */
	void cancelFollowUp() {
		saveFormToJob();
		Intent intent = new Intent();
		intent.putExtra("created", false);
		intent.putExtra("followUpJob", currentJob);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Runs only on a fresh onCreate with a loaded job, so a restored job keeps its values instead
	 * of having those from the parent or the intent applied again.
	 */
	void initJobFromIntent() {
		if (parentJob != null) {
			// The follow-up type comes from the follow-up type id of the parent's type in
			// jobTypeRepository.
			currentJob.setTypeId(jobTypeRepository.getJobType(parentJob.getTypeId()).getFollowUpTypeId());
			currentJob.setTitle(parentJob.getTitle());
			currentJob.setParentLocalJobId(parentJob.getLocalId());
		} else {
			// Without a parent, missing extras fall back to the default type, customer id 0 and a
			// null title.
			int typeId = getIntent().getIntExtra("jobType", jobTypeRepository.getDefaultTypeId());
			currentJob.setTypeId(typeId);
			currentJob.setLocalCustomerId(getIntent().getLongExtra("customer", 0L));
			String dateExtra = getIntent().getStringExtra("date");
			// A date extra replaces the start day and is shown as given on the date button;
			// without one, the start day set in onCreate stays.
			if (!TextUtils.isEmpty(dateExtra)) {
				Date date = AppUtils.parseDate(dateExtra);
				currentJob.setStartTime(date);
				startDateButton.setText(dateExtra);
			}
			Date date = currentHourMinute();
			// HH:mm gives fixed positions, so "09:05" yields hours 9 from chars 0–1 and minutes 5
			// from chars 3–4.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
			String hourMinute = simpleDateFormat.format(date);
			int hours = Integer.parseInt(hourMinute.substring(0, 2));
			int minutes = Integer.parseInt(hourMinute.substring(3, 5));
			SimpleDateFormat timeFormat = AppUtils.createTimeFormat(this);
			startTimeButton.setText(timeFormat.format(AppUtils.buildTime(hours, minutes)));
			// Keeps the start day but replaces its time with the current hour and minute, zeroing
			// seconds and milliseconds; opened at 14:37, a 10:00 default start becomes 14:37.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentJob.getStartTime());
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			currentJob.setStartTime(calendar.getTime());
			setDefaultEndTime();
			currentJob.setTitle(getIntent().getStringExtra("title"));
			descriptionEditText.setText(getIntent().getStringExtra("description"));
		}
	}

	/**
	 * Sets the end one hour after the start; Calendar.add rolls the day, so a 23:30 start ends at
	 * 00:30 the next day.
	 */
	void setDefaultEndTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentJob.getStartTime());
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		currentJob.setEndTime(calendar.getTime());
	}

	@Override
	public void onBackPressed() {
		// cancelFollowUp already sets the result and calls finish before the default back handling
		// runs.
		cancelFollowUp();
		super.onBackPressed();
	}

	public void onCancelFollowupJobButtonClick(View v) {
		cancelFollowUp();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// Order matters: views are bound before initJobFromIntent writes to the date and time
		// buttons, and currentJob must exist before populateTypeSpinner reads it.
		super.onCreate(bundle);
		setContentView(R.layout.activity_followup_job);
		toolbar = ((Toolbar) findViewById(R.id.toolbar));
		progressSpinner = ((ProgressBar) findViewById(R.id.progress_spinner));
		progressSpinner.setVisibility(View.GONE);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		appContext = getApplicationContext();
		EffortApplication.setCurrentActivity(null);
		settings = SettingsStore.getInstance(getApplicationContext());
		jobRepository = JobsDao.getInstance(getApplicationContext());
		jobTypeRepository = JobTypeStore.getInstance(getApplicationContext());
		jobStateDao = JobStateDao.getInstance(getApplicationContext());
		jobHistoryDao = JobHistoryDao.getInstance(getApplicationContext());
		jobLabel = settings.getStringOrDefault("label_job_singular", "Job");
		typeEditLayout = findViewById(R.id.typeEditLayout);
		typeSpinner = ((Spinner) findViewById(R.id.typeSpinner));
		AppUtils.applyFieldStyle(typeEditLayout, typeSpinner, appContext);
		startDateButton = ((Button) findViewById(R.id.startDateButton));
		setButtonTextColor(startDateButton);
		startTimeButton = ((Button) findViewById(R.id.startTimeButton));
		setButtonTextColor(startTimeButton);
		createFollowupJobButton = ((Button) findViewById(R.id.createFollowupJobButton));
		setButtonTextColor(createFollowupJobButton);
		cancelFollowupJobButton = ((Button) findViewById(R.id.cancelFollowupJobButton));
		setButtonTextColor(cancelFollowupJobButton);
		descriptionEditLayout = findViewById(R.id.descriptionEditLayout);
		descriptionEditText = ((EditText) findViewById(R.id.descriptionEditText));
		AppUtils.applyFieldStyle(descriptionEditLayout, descriptionEditText, appContext);
		AppUtils.applyTextStyle(descriptionEditText, appContext);
		// A fresh launch reads the ids from the intent. A restore takes all three from the bundle
		// and uses the restored currentJob instead of reloading it from the repository.
		if (bundle == null) {
			localJobId = getIntent().getLongExtra("_id", 0L);
			parentJob = (Job) getIntent().getSerializableExtra("parentJob");
		} else {
			localJobId = bundle.getLong("localJobId");
			parentJob = (Job) bundle.getSerializable("parentJob");
			currentJob = (Job) bundle.getSerializable("currentJob");
		}
		// A new job is flagged as a locally created, dirty, active follow-up with the default
		// type, its initial state and default times. It is then saved so it gets a local id.
		if (localJobId == 0L) {
			Job job = new Job();
			job.setFollowUpJob(true);
			job.setTypeId(jobTypeRepository.getDefaultTypeId());
			job.setStateId(jobStateDao.getInitialStateId(jobTypeRepository.getDefaultTypeId()));
			job.setStatus(Job.DEFAULT_STATUS);
			job.setStartTime(AppUtils.defaultStartTime());
			job.setEndTime(AppUtils.defaultEndTime());
			job.setDirty(true);
			job.setCompleted(false);
			job.setDeleted(false);
			job.setActive(true);
			job.setLocallyCreated(true);
			// This extra sets the customer here, but in the no-parent path initJobFromIntent then
			// overwrites it with the customer extra.
			long localCustomerId = getIntent().getLongExtra("localCustomerId", 0);
			if (localCustomerId != 0L) {
				job.setLocalCustomerId(localCustomerId);
			}
			String employeeId = settings.getString("employeeId");
			if (!TextUtils.isEmpty(employeeId)) {
				// Long.parseLong throws NumberFormatException if the stored id is not numeric.
				job.setEmployeeId(Long.parseLong(employeeId));
			}
			jobRepository.save(job, null);
			localJobId = job.getLocalId();
		}
		if (currentJob == null) {
			currentJob = jobRepository.getJob(localJobId);
		}
		jobTypeList = jobTypeRepository.getJobTypes();
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		AppUtils.styleActionBar(actionBar);
		actionBar.setTitle(getString(R.string.followUpJobActivityTitle) + " " + jobLabel.toLowerCase());
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (bundle == null && currentJob != null) {
			initJobFromIntent();
		}
		populateTypeSpinner();
	}

	/**
	 * Appends the intent's description extra after the typed text with one space, so typed "Check
	 * pump" and extra "Call first" give "Check pump Call first"; empty typed text takes the extra
	 * alone.
	 */
	public void onCreateFollowupJobButtonClick(View view) {
		AppUtils.trackEvent("actionClick", "viewEmployeeChat", "From follow up job", getClass().getSimpleName());
		saveFormToJob();
		if (!TextUtils.isEmpty(getIntent().getStringExtra("description"))) {
			if (!TextUtils.isEmpty(currentJob.getDescription())) {
				currentJob.setDescription(currentJob.getDescription() + " " + getIntent().getStringExtra("description"));
			} else {
				currentJob.setDescription(getIntent().getStringExtra("description"));
			}
		}
		Intent intent = new Intent();
		intent.putExtra("created", true);
		intent.putExtra("followUpJob", currentJob);
		// canFormWorkFlowStatus and form are copied unchanged from the launching intent, with
		// false when the flag is absent.
		intent.putExtra("canFormWorkFlowStatus", getIntent().getBooleanExtra("canFormWorkFlowStatus", false));
		intent.putExtra("form", getIntent().getSerializableExtra("form"));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onDateSet(DatePicker datePicker , int year, int month, int dayOfMonth) {
		if (startDatePicker.getId() == R.id.startDateButton) {
			long duration = currentJob.getEndTime().getTime() - currentJob.getStartTime().getTime();
			Date date = currentJob.getStartTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DATE, dayOfMonth);
			currentJob.setStartTime(calendar.getTime());
			if (currentJob.getStartTime().compareTo(currentJob.getEndTime()) > 0) {
				calendar.add(Calendar.MILLISECOND, (int) duration);
				currentJob.setEndTime(calendar.getTime());
			}
		}
		updateDateTexts();
	}

	/**
	 * The action bar's home item behaves like cancel.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			default: {
				return super.onOptionsItemSelected(menuItem);
			}
			case android.R.id.home: {
				cancelFollowUp();
				return true;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.registerSession(this);
		EffortApplication.activityResumed();
	}

	/**
	 * saveFormToJob runs before serialization, so the typed description and the customer snapshot
	 * survive recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putLong("localJobId", localJobId);
		saveFormToJob();
		bundle.putSerializable("currentJob", currentJob);
		bundle.putSerializable("parentJob", parentJob);
	}

	/**
	 * The picker opens on the current start date, and its result arrives in onDateSet.
	 */
	public void onStartDateButtonClick(View view) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentJob.getStartTime());
		startDatePicker = new TaggedDatePickerDialog(R.id.startDateButton, this, this, calendar);
		startDatePicker.show();
	}

	public void onStartTimeButtonClick(View view) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentJob.getStartTime());
		startTimePicker = new TaggedTimePickerDialog(R.id.startTimeButton, this, this, calendar);
		startTimePicker.show();
	}

	/**
	 * Works like onDateSet but for hour and minute, zeroing seconds and milliseconds. Because of
	 * the >= comparison, a new start landing exactly on the end also shifts the end by the old
	 * duration.
	 */
	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute) {
		if (startTimePicker.getId() == R.id.startTimeButton) {
			long duration = currentJob.getEndTime().getTime() - currentJob.getStartTime().getTime();
			Date date = currentJob.getStartTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			currentJob.setStartTime(calendar.getTime());
			if (currentJob.getStartTime().compareTo(currentJob.getEndTime()) >= 0) {
				calendar.add(Calendar.MILLISECOND, (int) duration);
				currentJob.setEndTime(calendar.getTime());
			}
		}
		updateDateTexts();
	}

	/**
	 * Positions map to jobTypeList indexes through typeLabels. The type is written and the form
	 * rebuilt only when the chosen id differs from currentJob's, which keeps the rebuild from
	 * looping on the same selection.
	 */
	private class JobTypeSelectionListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			if (currentJob != null) {
				int typeId = jobTypeList.get(position).getId();
				if (currentJob.getTypeId() == null || currentJob.getTypeId() != null && currentJob.getTypeId() != typeId) {
					currentJob.setTypeId(typeId);
					saveFormToJob();
					populateTypeSpinner();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
}
