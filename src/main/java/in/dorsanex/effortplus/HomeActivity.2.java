package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import in.dorsanex.effortplus.dao.NeighboringCellInfoDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.SignInModuleDao;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.interfaces.ActionListener;
import in.dorsanex.effortplus.interfaces.LocationCallbacks;
import in.dorsanex.effortplus.interfaces.WorkSyncListener;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.SignInModule;
import in.dorsanex.effortplus.model.NeighboringCellInfoDto;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.siemens.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener, Reloadable, Refreshable2,
		CompoundButton.OnCheckedChangeListener, ActionListener, com.google.android.gms.common.api.f_2.b_2,
		com.google.android.gms.common.api.f_2.c_2, com.google.android.gms.location.d_2, WorkSyncListener,
		ResultCallback, LocationCallbacks, ResultListener {

	private SwitchCompat signInSwitch;

	/** Refresh home background action. */
	public static String refreshHomeAction = "refreshHome";

	private RelativeLayout mainLayout;

	private Object[] extras;

	private LinearLayout containerLayout;

	/** Reference to preference store. */
	private SettingsStore preferences;

	Context context;

	in.dorsanex.effortplus.dao.CustomerRepository customerRepository;

	in.dorsanex.effortplus.dao.JobsDao jobsDao;

	in.dorsanex.effortplus.dao.DayPlannerDao dayPlannerDao;

	in.dorsanex.effortplus.dao.EntitySpecDao entitySpecDao;

	in.dorsanex.effortplus.dao.FormRepository formRepository;

	private StatusFragment statusFragment;
	private DrawerFragment drawerFragment;

	WorkSpecRepository workSpecRepository;

	private MessageReceiver refreshReceiver = new MessageReceiver();

	private in.dorsanex.effortplus.dao.FormSpecDao formSpecDao;

	private in.dorsanex.effortplus.dao.HomeScreenIconDao attendanceStore;

	private int activeTab;

	LocationRecord currentWork;
	private Long pendingWorkId;

	in.dorsanex.effortplus.dao.LocationsDao dbHelper;

	Location lastLocation;
	private ActionListener itemListener;

	private SignInModuleDao pendingFormStore;

	private String notWorkingLabel;

	private String stopLabel;

	private String customerPlural;

	private StartWorkStopWorkDao attendanceTracker;

	private TextView statusLabel;


	/**
	 * Checks connectivity off the main thread; on exit it shows the sync screen only when online
	 * with pending uploads, and otherwise closes normally.
	 */
	private class StartupCheckTask extends AsyncTask<Void, Void, Void> {

		boolean connected;
		public StartupCheckTask() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			connected = AppUtils.checkConnectivity(context, false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the connectivity check; both conditions must hold for
			// the sync screen.
			boolean hasPendingUploads = AppUtils.hasPendingUploads(getApplicationContext());
			if (connected && hasPendingUploads) { //show sync dialog
				launchSyncProgress(true);
			} else {
				superOnBackPressed();
			}
		}
	}

	/**
	 * Runs form recognition on the listed images in the background behind a dialog that cannot be
	 * cancelled, so the user waits until parsing ends.
	 */
	private class OcrFormTask extends AsyncTask<Void, Void, Void> {
		private List<String> imagePaths;
		private ProgressDialog progressDialog;
		Long formId;
		Uri imageUri;

		public OcrFormTask(List<String> imagePaths, Uri imageUri, Long formId) {
			this.imagePaths = imagePaths;
			this.formId = formId;
			this.imageUri = imageUri;
			progressDialog = new ProgressDialog(HomeActivity.this);
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... listPaths) {
			FormParser parser = new FormParser();
			// This activity is passed as the callback that receives the parser's results.
			parser.recognize(context, imageUri, imagePaths.toArray(new String[0]), HomeActivity.this, formId);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Processing OCR form...");
			progressDialog.show();
		}
	}

	private void showConfirmDialog(boolean newStatus, String label) {
		// The switch is shown off while the dialog is open; it only turns on when "Yes" is chosen
		// with newStatus true.
		updateWorkToggle(false);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Confirmation");
		adb.setMessage(label);
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (newStatus) {
					updateWorkToggle(true);
					new HomeActivity.LocationCheckTask().execute();
				} else {
					AppUtils.runAction(HomeActivity.this, HomeActivity.this.itemListener, "performStartWorkUpdate", null, null, 0L, null);
				}
			}
		});
		adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				updateWorkToggle(false);
			}
		});
		AlertDialog alertDialog = adb.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	private void launchSyncProgress(Boolean exiting) {
		// The sync screen is skipped unless the showSyncStatusDialog setting is on or the app is
		// exiting.
		if (!preferences.getBoolean("showSyncStatusDialog", false) && !exiting) return;
		Intent function = new Intent(this, SyncProgressActivity.class);
		function.putExtra("isReportDebugInfo", 0);
		function.putExtra("fromAppExit", exiting);
		// Request code 1111 identifies this result when it comes back to the activity.
		startActivityForResult(function, 1111);
	}

	private final void startWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long formId) {
		StartWorkStopWorkLocation currentWork = new StartWorkStopWorkLocation();
		currentWork.setDirty(true);
		currentWork.setStartWorkTime(new Date());
		if (formId!=null) currentWork.setSignInFormId(formId);
		// The record is saved before its local id is read, so startWorkForId and the location's
		// work id refer to the id given by the save.
		attendanceTracker.saveStartWork(currentWork, null);
		// Stored as a string; stopWork reads it back with getLong and falls back to 0 when it is
		// absent.
		preferences.setSetting("startWorkForId", "" + currentWork.getLocalId());
		if (location != null) {
			// Status 50 marks the location saved with a sign-in; stopWork uses 60 for sign-out.
			location.setStatus(50);
			location.setWorkId(currentWork.getLocalId());
			dbHelper.saveLocation(location);
			Long locationId = location.getLocalId();
			if (connectedCells != null) {
				NeighboringCellInfoDao neighboringDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
				for (NeighboringCellInfoDto cell : connectedCells) {
					// Cells are still saved when the location got no local id, just without a
					// location link.
					if (locationId != null) {
						cell.setLocationId(locationId);
					}
					neighboringDao.save(cell);
				}
			}
		}
		new WorkStateTask().execute();
		AppUtils.setFlag(getApplicationContext(), "HomeActivity", true);
		new HideLayoutTask().execute();
	}

	private void confirmStartWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells) {
		// The switch stays off until sign-in actually completes, so dismissing the dialog leaves
		// the off state shown.
		updateWorkToggle(false);
		String confirmation = getString(R.string.start_work_dialog);
		AlertDialog.Builder startAdb = new AlertDialog.Builder(this);
		startAdb.setTitle("Confirmation");
		startAdb.setMessage(confirmation);
		startAdb.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// With no location fix, sign-in is retried through LocationCheckTask rather than
				// recording work without a position.
				if (location == null) {
					new HomeActivity.LocationCheckTask().execute();
				} else {
					// This passes the currentWork field, not the location argument.
					startWork(currentWork, connectedCells, null);
				}
			}
		});
		startAdb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				updateWorkToggle(false);
			}
		});
		AlertDialog alertDialog = startAdb.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	private void recordStartWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long mediaId, String mediaPath, Long formId) {
		StartWorkStopWorkLocation currentWork = new StartWorkStopWorkLocation();
		currentWork.setDirty(true);
		currentWork.setStartWorkTime(new Date());
		// Unboxing compares the value with 0, so a null mediaId throws here; 0 means no media and
		// leaves the field unset.
		if (mediaId!=0) currentWork.setStartWorkMediaId(mediaId);
		currentWork.setLocalMediaPath(mediaPath);
		// Unlike startWork, the form id is set even when null, and no HideLayoutTask is started
		// afterwards.
		currentWork.setSignInFormId(formId);
		attendanceTracker.saveStartWork(currentWork, null);
		preferences.setSetting("startWorkForId", "" + currentWork.getLocalId());
		if (location != null) {
			location.setStatus(50);
			location.setWorkId(currentWork.getLocalId());
			dbHelper.saveLocation(location);
			Long locationId = location.getLocalId();
			if (connectedCells != null) {
				NeighboringCellInfoDao neighboringDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
				for (NeighboringCellInfoDto cell : connectedCells) {
					if (locationId != null) {
						cell.setLocationId(locationId);
					}
					neighboringDao.save(cell);
				}
			}
		}
		new WorkStateTask().execute();
		AppUtils.setFlag(getApplicationContext(), "HomeActivity", true);
	}

	private final void stopWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long formId) {
		Long workId = preferences.getLong("startWorkForId", 0L);
		// Reopens the record made by the last sign-in; with no stored id or no matching row, a
		// fresh record gets only a stop time.
		StartWorkStopWorkLocation currentWork = attendanceTracker.findById(workId);
		if (currentWork == null) {
			currentWork = new StartWorkStopWorkLocation();
		}
		currentWork.setDirty(true);
		currentWork.setStopWorkTime(new Date());
		if (formId != null) currentWork.setSignOutFormId(formId);
		attendanceTracker.saveStartWork(currentWork, null);
		if (location != null) {
			location.setStatus(60);
			location.setWorkId(currentWork.getLocalId());
			dbHelper.saveLocation(location);
			Long locationId = location.getLocalId();
			if (connectedCells != null) {
				NeighboringCellInfoDao neighboringDao = NeighboringCellInfoDao.getInstance(getApplicationContext());
				for (NeighboringCellInfoDto cell : connectedCells) {
					if (locationId != null) {
						cell.setLocationId(locationId);
					}
					neighboringDao.save(cell);
				}
			}
		}
		new WorkStateTask().execute();
		new HideLayoutTask().execute();
		// Customer check-out with proximity is used only when both locationMandatoryCheck and
		// enableProximityForCustomerCheckOut are on; otherwise a plain check-out runs.
		if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
			boolean locationMandatory = preferences.getBoolean("locationMandatoryCheck", false);
			boolean proximityCheckOut = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
			if (locationMandatory && proximityCheckOut) {
				AppUtils.checkOutCustomerWithProximity(getApplicationContext(), location);
			} else {
				AppUtils.checkOutCustomer(getApplicationContext(), null, false, false);
			}
			new AutoCheckOutTask().execute();
		}
		if (preferences.getBoolean("checkOutWorkOnStopWork", false)) {
			AppUtils.checkOutWork(getApplicationContext(), null, false);
		}
	}

	private void confirmStopWork(LocationRecord location, ArrayList<NeighboringCellInfoDto> connectedCells, Long formId) {
		// The switch is held on while the sign-out dialog is open; Cancel leaves it on and only
		// "Sign out" turns it off.
		updateWorkToggle(true);
		AlertDialog.Builder stopAdb = new AlertDialog.Builder(this);
		stopAdb.setTitle("Confirmation");
		stopAdb.setMessage(getString(R.string.stop_work_dialog));
		stopAdb.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				updateWorkToggle(false);
				stopWork(location, connectedCells, null);
			}
		});
		stopAdb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				updateWorkToggle(true);
			}
		});
		AlertDialog alertDialog = stopAdb.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	private void updateWorkToggle(Boolean working) {
		// Does nothing until both views are bound, so calls made before the layout is set up are
		// ignored.
		if (signInSwitch!=null && statusLabel!=null) {
			// Clearing the listener first keeps setChecked from calling onCheckedChanged again, so
			// a programmatic change never starts the sign-in or sign-out flow; the listener is put
			// back afterwards.
			signInSwitch.setOnCheckedChangeListener(null);
			signInSwitch.setChecked(working);
			if (working) {
				statusLabel.setText(stopLabel);
			} else {
				statusLabel.setText(notWorkingLabel);
			}
			signInSwitch.setOnCheckedChangeListener(this);
		}
	}


	private void openJobs(String name) {
		AppUtils.logEvent("actionClick", "viewJob", name, getClass().getSimpleName());
		Intent jobList = new Intent(this, JobsActivity.class);
		jobList.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(jobList);
	}

	private void openLeaves(String name, String title) {
		AppUtils.logEvent("actionClick", "viewLeave", name, getClass().getSimpleName());
		Intent list = new Intent(this, LeavesActivity.class);
		list.putExtra("title", title);
		list.putExtra("fromDashboard", true);
		list.putExtra("TAB", 1);
		list.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(list);
	}

	private void openAddJob(String name) {
		AppUtils.logEvent("actionClick", "addJob", name, getClass().getSimpleName());
		Intent job = new Intent(this, JobActivity.class);
		// Id 0 asks the screen for a new job rather than an existing one.
		job.putExtra("_id", 0L);
		job.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Adding a job goes through the working check, while adding a leave does not.
		startActivityIfWorking(job);
	}

	private void openAddLeave(String name, String title) {
		AppUtils.logEvent("actionClick", "addLeave", name, getClass().getSimpleName());
		Intent leave = new Intent(this, LeaveActivity.class);
		leave.putExtra("_id", 0L);
		leave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(leave);
	}

	private void setupFab() {
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddDialog();
			}
		});
	}

	/**
	 * Returns null, not an empty array, when there are no extras; every element must be a
	 * HomeScreenIconDto or the cast throws.
	 */
	private String [] getSelectedNames() {
		if(extras!=null && extras.length > 0) {
			String [] selectedNames = new String[extras.length];
			for (int i = 0; i < extras.length; i++) {
				selectedNames[i] = ((in.dorsanex.effortplus.model.HomeScreenIconDto) extras[i]).getItemLabel();
			}
			return selectedNames;
		}
		return null;
	}

	private void handleAction(String action) {
		handleActionWithFlag(action, false);
	}

	/**
	 * When startWorkMandatoryForActivities is on, forms and works open only if the user is working
	 * or a sign-in or sign-out form record exists; otherwise a toast asks to start work.
	 */
	private void handleActionWithFlag(String action, boolean createFromLibrary) {
		boolean workMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
		boolean status = preferences.getBoolean("working", false);
		// Module 4 and module 5 are looked up for the current app; either record counts as enough
		// to allow the action.
		SignInModule pendingInitial = pendingFormStore.findByModuleAndApp(4, attendanceStore.getAppId());
		SignInModule pendingFinal = pendingFormStore.findByModuleAndApp(5, attendanceStore.getAppId());
		if (!workMandatory) {
			// Matching is case-insensitive against localized labels; any other action is ignored.
			if (action.equalsIgnoreCase(getString(R.string.forms))) {
				FormSpecsActivity.pickAndOpenForm(this, createFromLibrary);
			} else if (action.equalsIgnoreCase(getString(R.string.works))) {
				AppUtils.openWorkList(HomeActivity.this);
			}
		} else {
			if (status==false && pendingInitial==null && pendingFinal==null) {
				Toast.makeText(context, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
			} else {
				if (action.equalsIgnoreCase(getString(R.string.forms))) {
					FormSpecsActivity.pickAndOpenForm(this, createFromLibrary);
				} else if (action.equalsIgnoreCase(getString(R.string.works))) {
					AppUtils.openWorkList(HomeActivity.this);
				}
			}
		}
	}

	private void openCustomersAnniversary(View view) {
		Intent intent = new Intent(this, CustomersAnniversaryActivity.class);
		// The view's tag must hold the title; a view without a tag throws here.
		String label = view.getTag().toString();
		intent.putExtra("title", label);
		startActivity(intent);
	}

	private void openMobileReports(View view) {
		Intent i = new Intent(this, MobileReportsActivity.class);
		// The view id is compared with drawable ids, so callers must give these views those ids;
		// any other id opens the screen with no action set.
		int resourceId = view.getId();
		switch (resourceId) {
			case R.drawable.csr_projects_mobile_reports_home:
				i.setAction("action_csr_project_dashboard");
				break;
			case R.drawable.csr_finance_mobile_reports_home:
				i.setAction("action_csr_finance_dashboard");
				break;
			case R.drawable.csr_ceo_mobile_reports_home:
				i.setAction("action_csr_ceo_dashboard");
				break;
		}
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	private void openDashboard(View view) {
		Intent i = new Intent(this, MobileReportsActivity.class);
		i.setAction("action_dashboard");

		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Opens the map with locateEmployees true and without the working check.
	 */
	private void locateEmployeesFromIcon(View view){
		AppUtils.logEvent("actionClick", "locate on mobile", "From home icon", getClass().getSimpleName());
		Intent intent = new Intent(this, EmployeesMapActivity.class);
		String label = view.getTag().toString();
		intent.putExtra("title", label);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("locateEmployees", true);
		startActivity(intent);
	}

	private void openManageUsers(View view) {
		Intent i = new Intent(this, MobileReportsActivity.class);
		i.setAction("action_manage_users");

		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Same screen with locateEmployees false, and opened only through startActivityIfWorking.
	 */
	private void locateEmployeesHidden(View view){
		AppUtils.logEvent("actionClick", "locate on mobile", "From home icon", getClass().getSimpleName());
		Intent intent = new Intent(this, EmployeesMapActivity.class);
		String label = view.getTag().toString();
		intent.putExtra("title", label);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("locateEmployees", false);
		startActivityIfWorking(intent);
	}
}
