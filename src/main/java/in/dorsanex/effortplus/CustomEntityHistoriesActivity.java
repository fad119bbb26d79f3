/*
 * Shows the history of jobs, forms, route plans and works linked to one custom entity, whose local
 * id comes from saved state or the launching intent. onCreate sets up the DAO singletons and the
 * RecyclerView, then starts CleanupTask. When that task finishes it sets dataSynced and calls
 * getSupportLoaderManager().initLoader with this activity as callback, and onCreateLoader then builds a query over
 * EffortProvider's CustomEntityHistories keyed by the entity id. The adapter binds each cursor row
 * by looking its record up again in the matching DAO, which sets colours, icons, address lines and
 * draft or sync markers. A tap decodes the row's offset id to open a detail screen, and the
 * load-more button runs FetchHistoriesTask to pull more histories from the server, save them and
 * refresh.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the callback passed to every getSupportLoaderManager() call and as the Reloadable, whose reload
 * makes the same getSupportLoaderManager().restartLoader call used elsewhere.
 */
public class CustomEntityHistoriesActivity extends BaseActivity
		implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, Reloadable {

	private in.dorsanex.effortplus.dao.JobsDao jobService;
	/**
	 * Both this field and assignedRouteService come from AssignedRouteStore.getInstance; row
	 * binding reads assignedRouteStore, while cleanup and onResume use assignedRouteService.
	 */
	private in.dorsanex.effortplus.dao.AssignedRouteStore assignedRouteStore;
	private in.dorsanex.effortplus.dao.FormRepository formService;
	private in.dorsanex.effortplus.dao.AssignedRouteStore assignedRouteService;
	/**
	 * Feeds CleanupTask's count and supplies the per-type ids that buildHistoryUrl sends to the
	 * server.
	 */
	private in.dorsanex.effortplus.dao.CustomEntityHistoryDao customEntityHistoryDao;
	/**
	 * Used for customer lookups on work rows; the job branch of v declares a local variable with
	 * the same name.
	 */
	in.dorsanex.effortplus.dao.CustomerRepository customerRepository;
	private WorksDao workService;
	private WorkStatusStore workStatusStore;
	private SettingsStore preferences;
	/**
	 * Read from saved state or the intent, and 0 when neither has it; it keys the title, the
	 * remote id lookup, the loader selection, saved histories and form intents.
	 */
	private long localCustomEntityId;
	in.dorsanex.effortplus.dao.CustomEntityDao customEntityDao;
	/**
	 * Null when the entity has no server copy; buildHistoryUrl puts it in the request path.
	 */
	private Long remoteCustomEntityId;

	private CustomEntityHistoryAdapter historyAdapter;
	private TextView emptyView;

	private ProgressBar progressSpinner;
	private Button loadMoreButton;
	private Context context;
	/**
	 * All four come from AppUtils for the application context: timeFormat for the day header and
	 * route plan times, dateFormat for same-day ranges, dateTimeFormat for ranges spanning days,
	 * and formDateFormat for form rows.
	 */
	private SimpleDateFormat dateFormat, timeFormat, dateTimeFormat,
			formDateFormat;
	private RecyclerView historyList;

	private Toolbar toolbar;
	/**
	 * False until the first CleanupTask finishes, so onResume skips its refresh while cleanup is
	 * still deleting rows.
	 */
	private boolean dataSynced;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_entity_history);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		progressSpinner.setVisibility(View.GONE);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		context = this;
		customerRepository = in.dorsanex.effortplus.dao.CustomerRepository
				.getInstance(getApplicationContext());
		preferences = SettingsStore.getInstance(getApplicationContext());
		in.dorsanex.effortplus.dao.EntityDao.getInstance(getApplicationContext());
		workService = WorksDao.getInstance(getApplicationContext());
		customEntityHistoryDao = in.dorsanex.effortplus.dao.CustomEntityHistoryDao.getInstance(getApplicationContext());
		formService = in.dorsanex.effortplus.dao.FormRepository.getInstance(getApplicationContext());
		assignedRouteService = in.dorsanex.effortplus.dao.AssignedRouteStore.getInstance(getApplicationContext());
		customEntityDao = in.dorsanex.effortplus.dao.CustomEntityDao.getInstance(
				getApplicationContext());

		EffortApplication.setCurrentActivity(null);

		progressSpinner.setVisibility(View.GONE);

		// Restored state wins over the intent extra, so the same entity is shown after the
		// activity is recreated.
		if (savedInstanceState != null) {
			localCustomEntityId = savedInstanceState.getLong("localCustomEntityId");
		} else {
			localCustomEntityId = getIntent().getLongExtra("localCustomEntityId", 0L);
		}

		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		timeFormat = AppUtils.getTimeFormat(getApplicationContext());
		dateTimeFormat = AppUtils.getDateTimeFormat(getApplicationContext());
		formDateFormat = AppUtils.getFormDateFormat(getApplicationContext());

		jobService = in.dorsanex.effortplus.dao.JobsDao
				.getInstance(getApplicationContext());
		assignedRouteStore = in.dorsanex.effortplus.dao.AssignedRouteStore
				.getInstance(getApplicationContext());
		preferences = SettingsStore.getInstance(getApplicationContext());
		workStatusStore =
				WorkStatusStore.getInstance(getApplicationContext());

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		AppUtils.applyToolbarStyle(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// The entity's title for the local id, shown beneath the fixed heading text.
		String customerName = customEntityDao.getTitle(localCustomEntityId);
		actionBar.setTitle("Custom entity history");
		actionBar.setSubtitle(customerName);

		emptyView = (TextView) findViewById(android.R.id.empty);
		emptyView.setText("No Custom entity history");

		loadMoreButton = (Button) findViewById(R.id.loadMoreButton);
		setButtonTextColor(loadMoreButton);

		historyList = (RecyclerView) findViewById(R.id.customEntityHistoriesRecyclerView);
		historyList.setHasFixedSize(true);
		// Without a remote id there is nothing to put in the server path, so load more starts
		// disabled.
		remoteCustomEntityId = customEntityDao.getRemoteId(localCustomEntityId);

		if (remoteCustomEntityId == null) {
			loadMoreButton.setEnabled(false);
		} else {
			loadMoreButton.setEnabled(true);
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		historyList.setLayoutManager(layoutManager);

		// The adapter starts with no cursor; rows appear only after onLoadFinished hands one over.
		historyAdapter = new CustomEntityHistoryAdapter(this, null);
		historyList.setAdapter(historyAdapter);
		// No query is made here; the first getSupportLoaderManager().initLoader call happens in CleanupTask.onPostExecute once
		// the deletes have finished.
		new CleanupTask().execute("None");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customer_history, menu);
		return true;
	}

	/**
	 * Cleanup runs again when the screen closes; as a non-static inner class, the task keeps a
	 * reference to this activity until it completes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		new CleanupTask().execute("None");
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.applyTheme(this);
		EffortApplication.activityResumed();
		AppUtils.checkSettings(context);
		AppUtils.syncSessionState(context);
		AppUtils.registerCallbacks(this);
		// Once the first cleanup is done, every resume refreshes the tree-dirty flags in the four
		// DAOs and repeats getSupportLoaderManager().restartLoader(0, null, this), the same call used by reload and by
		// FetchHistoriesTask.
		if (dataSynced) {
			jobService.updateTreeDirty();
			formService.updateTreeDirtyFlags();
			assignedRouteService.refreshTreeDirty();
			workService.updateTreeDirty();
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * Runs the DAO deletions off the main thread and sums the counts they return into the Long
	 * result.
	 */
	private class CleanupTask extends AsyncTask<String, Integer, Long> {
		@Override
		protected Long doInBackground(String... params) {
			long count;
			count = formService.deleteCachedForms();
			count += formService.deleteTemporaryForms();
			count += jobService.deleteCachedJobs();
			count += jobService.deleteOldJobs();
			count += assignedRouteService.deleteCachedRoutes();
			count += assignedRouteService.deleteExpiredRoutes("Deleting old " +
					"assigned routes at client side");
			count += workService.deleteCachedUnreadWorks(null, null);
			count += workService.cleanOldCompletedWorks("Old works clean up", null);
			// The history DAO's count is added too, so the total is not only a count of deleted
			// rows.
			count += customEntityHistoryDao.count();
			return count;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// Runs on the main thread; setting the flag here is what allows onResume to refresh
			// from now on.
			dataSynced = true;

			getSupportLoaderManager().initLoader(0, null, CustomEntityHistoriesActivity.this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Binds history cursor rows, passing the context and cursor to app.adapters.CursorRecyclerAdapter. Column 0 is an
	 * offset id, column 1 the type (1 job, 2 form, 3 route plan, 4 work, 5 drawn with the work
	 * spec icon) and column 2 the title; each record is looked up by the id minus its type's
	 * offset.
	 */
	public class CustomEntityHistoryAdapter extends
			app.adapters.CursorRecyclerAdapter<CustomEntityHistoryAdapter.HistoryViewHolder> {

		/**
		 * Public, and read only by HistoryViewHolder.onClick.
		 */
		public AdapterView.OnItemClickListener itemClickListener;
		private Context context;

		public CustomEntityHistoryAdapter(Context context,
				Cursor cursor) {
			super(context, cursor);
			this.context = context;
		}

		/**
		 * Inflates list_item_custom_entity_history against the parent without attaching it, then
		 * wraps it in a HistoryViewHolder.
		 */
		@Override
		public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_custom_entity_history, parent, false);

			return new HistoryViewHolder(itemView);
		}

		/**
		 * Returns true if the day of this record is same as the day of
		 * previous record
		 */
		public boolean isSameDayAsPrevious(Cursor cursor) {
			// Column 5 holds the start time as a string. The cursor steps back one row and then
			// returns to currentPosition, so the rest of the row binding still reads the current
			// row.
			int currentPosition = cursor.getPosition();
			if (currentPosition <= 0)
				return false; // this is first record

			String startTimeOfThisRecord = cursor.getString(5);

			cursor.moveToPrevious();
			String startTimeOfPreviousRecord = cursor.getString(5);
			cursor.moveToPosition(currentPosition);

			// A missing start time on either row counts as a new day, so the header is shown; two
			// rows both dated the same day give true and the second header is hidden.
			if (TextUtils.isEmpty(startTimeOfThisRecord)
					|| TextUtils.isEmpty(startTimeOfPreviousRecord))
				return false;

			return AppUtils.isSameDayString(startTimeOfThisRecord,
					startTimeOfPreviousRecord);
		}

		/**
		 * Caches the row's views; the date header gets the activity's setCustomTheme styling once,
		 * when the holder is created.
		 */
		public class HistoryViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener {
			private final ImageView typeImageView, syncImageView,
					nextImageView;

			private final TextView dateTextView, titleTextView, extraInfoTextView,
					priorityTextView, timeTextView, customerNameTextView,
					phoneNumberTextView, addressTextView;
			private final LinearLayout parentLayout;

			public HistoryViewHolder(View itemView) {
				super(itemView);
				typeImageView = (ImageView) itemView.findViewById(R.id.typeImageView);
				syncImageView = (ImageView) itemView.findViewById(R.id.syncImageView);
				nextImageView = (ImageView) itemView.findViewById(R.id.nextImageView);
				dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
				CustomEntityHistoriesActivity.this.setCustomTheme(dateTextView);
				titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
				extraInfoTextView = (TextView) itemView.findViewById(R.id.extraInfoTextView);
				priorityTextView = (TextView) itemView.findViewById(R.id.priorityTextView);
				timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
				customerNameTextView = (TextView) itemView.findViewById(R.id.agendaJobCustomerPrimaryContactNameTextView);
				phoneNumberTextView = (TextView) itemView.findViewById(R.id.agendaJobPhoneNumberTextView);
				addressTextView = (TextView) itemView.findViewById(R.id.agendaJobAddressTextView);
				parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLayout);
				// v sets a new per-row listener on parentLayout each time it binds, replacing this
				// one.
				parentLayout.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				AdapterView.OnItemClickListener listener = itemClickListener;
			}
		}

		/**
		 * Binds a row in stages: title and address block by type, type icon, day header, time
		 * range, extra info, then draft or sync marker and click target. Holders are recycled, so
		 * each stage sets text, colour and visibility itself rather than relying on an earlier
		 * row's state.
		 */
		@Override
		public void bindView(HistoryViewHolder holder, Cursor cursor) {

			int type = cursor.getInt(1); // type of history event
			final long itemId = cursor.getLong(0);

			// Black is restored first because a recycled holder may still carry red or
			// completed_color from another row.
			holder.titleTextView.setTextColor(Color.BLACK);

			// The job id is the row id minus 1e15; an unread job shows its title in bold through
			// HTML.
			if (type == 1) {
				if (jobService.isRead(cursor.getLong(0) - 1000000000000000L)) {
					holder.titleTextView.setText(cursor.getString(2));
				} else {
					holder.titleTextView.setText(Html.fromHtml("<b>" + cursor.getString(2) + "</b>"));
				}
				holder.titleTextView.setTextColor(Color.BLACK);
				Job job = jobService.getJob(cursor.getLong(0) - 1000000000000000L);

				// A completed job takes completed_color; otherwise a due time already past turns
				// the title red.
				if (job != null) {
					if (job.isCompleted() != null && job.isCompleted()) {
						if (job.isCompleted() != null && job.isCompleted()) {
							holder.titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
						}
					} else if (new Date().after(job.getDueTime())) {
						holder.titleTextView.setTextColor(Color.RED);
					}

					// Priority n picks JobActivity.priorityLabels[n - 1], so priority 2 shows
					// element 1; null or 0 hides the label.
					Integer priority = job.getPriority();
					if (priority == null || priority == 0) {
						holder.priorityTextView.setVisibility(View.GONE);
					} else {
						holder.priorityTextView.setVisibility(View.VISIBLE);
						holder.priorityTextView.setText(JobActivity.priorityLabels[priority - 1]);
					}

					// showJobAddresses defaults to true; when it is off, all three contact views
					// are hidden.
					if (preferences.getBoolean("showJobAddresses", true)) {
						String addressPartOne = "";
						String addressPartTwo = "";
						ArrayList<String> restOfAddressParts = new ArrayList<String>();
						Boolean isCustomerNotNull = false;
						holder.customerNameTextView.setVisibility(View.VISIBLE);
						holder.phoneNumberTextView.setVisibility(View.VISIBLE);
						holder.addressTextView.setVisibility(View.VISIBLE);

						holder.phoneNumberTextView.setText(job.getPhoneNumber());
						AppUtils.linkPhoneNumber(context, holder.phoneNumberTextView, job.getPhoneNumber());
						boolean show = AppUtils.hasText(job.getPhoneNumber());
						holder.phoneNumberTextView.setVisibility(show ? View.VISIBLE : View.GONE);

						// A linked customer supplies the formatted address line and, if non-empty,
						// its name as the first address part.
						if (job.getCustomerId() != null) {
							in.dorsanex.effortplus.dao.CustomerRepository customerRepository =
									in.dorsanex.effortplus.dao.CustomerRepository.getInstance(getApplicationContext());
							Customer customer = customerRepository.getCustomerById(job.getCustomerId());

							if (customer != null) {

								String addressLine = AppUtils.formatAddress(customer);
								holder.customerNameTextView.setText(addressLine);
								show = AppUtils.hasText(addressLine);
								holder.customerNameTextView.setVisibility(show ? View.VISIBLE : View.GONE);
								addressPartOne = customer.getName();
								if (!TextUtils.isEmpty(addressPartOne)) {
									restOfAddressParts.add(addressPartOne);
								}
							}

						} else {
							holder.addressTextView.setVisibility(View.GONE);
						}

						if (!TextUtils.isEmpty(job.getCustomerName())) {
							restOfAddressParts.add(job.getCustomerName());
							isCustomerNotNull = true;
						}
						if (!TextUtils.isEmpty(job.getAddressLine1())) {
							restOfAddressParts.add(job.getAddressLine1());
							isCustomerNotNull = true;
						}
						if (!TextUtils.isEmpty(job.getAddressLine2())) {
							restOfAddressParts.add(job.getAddressLine2());
							isCustomerNotNull = true;
						}
						if (!TextUtils.isEmpty(job.getCity())) {
							restOfAddressParts.add(job.getCity());
							isCustomerNotNull = true;
						}
						if (!TextUtils.isEmpty(job.getArea())) {
							restOfAddressParts.add(job.getArea());
							isCustomerNotNull = true;
						}
						if (!TextUtils.isEmpty(job.getLandmark())) {
							restOfAddressParts.add(job.getLandmark());
							isCustomerNotNull = true;
						}
						if (!TextUtils.isEmpty(job.getPincode())) {
							restOfAddressParts.add(job.getPincode());
							isCustomerNotNull = true;
						}
						addressPartTwo = TextUtils.join(", ", restOfAddressParts);
						holder.addressTextView.setText(addressPartTwo);
						AppUtils.bindExtraInfo(context, holder.addressTextView, addressPartTwo,
								addressPartOne, job.getLatitude(), job.getLongitude(),
								isCustomerNotNull);
						// The address view stays visible only when the joined text has content.
						holder.addressTextView.setVisibility(AppUtils.hasText(addressPartTwo) ? View.VISIBLE : View.GONE);
					} else {
						holder.customerNameTextView.setVisibility(View.GONE);
						holder.phoneNumberTextView.setVisibility(View.GONE);
						holder.addressTextView.setVisibility(View.GONE);
					}
				}

			} else if (type == 4) {
				holder.titleTextView.setText(cursor.getString(2));
				String addressPartOne = "";
				ArrayList<String> restOfAddressParts = new ArrayList<String>();
				String addressPartTwo = "";
				Boolean isCustomerNotNull = false;
				// Work rows open a form-fields cursor for the local work id (row id minus 4e15)
				// and read its columns by position; the cursor is closed at the end of the branch
				// whether or not it had a row.
				Cursor formCursor = workService.getFormFieldsCursor(cursor.getLong(0)
						- 4000000000000000L);
				if (formCursor != null && formCursor.moveToNext()) {

					holder.titleTextView.setTextColor(Color.BLACK);
					// Colouring happens only when column 14 is "true", and a null column counts as
					// false. A work completed in WorkStatusStore takes completed_color; otherwise
					// a column 13 date already past turns the title red.
					boolean hasDueDate = formCursor.isNull(14) ?
							false :
							Boolean.parseBoolean(formCursor.getString(14));
					if (hasDueDate) {
						if (workStatusStore.isCompleted(formCursor.getLong(0))) {
							holder.titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
						} else {
							Date currentDate = new Date();
							Date dueDate = in.dorsanex.common.DateUtils2.parseDate(formCursor.getString(13));
							if (dueDate != null && currentDate.after(dueDate)) {
								holder.titleTextView.setTextColor(Color.RED);
							}
						}

					}

					// A non-zero column 15 is resolved to display text through FieldValueSpecDao;
					// 0 hides the priority.
					Long priorityId = formCursor.getLong(15);
					if (priorityId == null || priorityId == 0) {
						holder.priorityTextView.setVisibility(View.GONE);
					} else {
						holder.priorityTextView.setVisibility(View.VISIBLE);
						String priority = in.dorsanex.effortplus.dao.FieldValueSpecDao.getInstance(getApplicationContext())
								.getValueById(priorityId);
						holder.priorityTextView.setText(priority);
					}

					boolean showJob = formCursor.isNull(16) ?
							true :
							Boolean.parseBoolean(formCursor.getString(16));
					holder.priorityTextView.setVisibility(showJob && priorityId != 0 ? View.VISIBLE : View.GONE);

					if (preferences.getBoolean("showJobAddresses", true)) {

						// Column 17 is the customer id for the formatted address line; when it is
						// null the name line is hidden.
						if (!formCursor.isNull(17)) {
							Customer customer = customerRepository.getCustomerById(formCursor.getLong(17));
							if (customer != null) {
								String addressLine = AppUtils.formatAddress(customer);
								holder.customerNameTextView.setText(addressLine);
								boolean show = AppUtils.hasText(addressLine);
								holder.customerNameTextView.setVisibility(show ? View.VISIBLE : View.GONE);
							}
						} else {
							holder.customerNameTextView.setVisibility(View.GONE);
						}

						// Column 19 is the phone number; the view shows only when it has text.
						holder.phoneNumberTextView.setText(formCursor.getString(19));
						AppUtils.linkPhoneNumber(CustomEntityHistoriesActivity.this, holder.phoneNumberTextView, formCursor.getString(19));
						holder.phoneNumberTextView.setVisibility(AppUtils.hasText(formCursor.getString(19)) ? View.VISIBLE : View.GONE);

						// The customer's name from column 17 goes first, but only when column 22
						// is non-null and column 18 is null or "true".
						if (!formCursor.isNull(22)) {
							Customer customer = customerRepository.getCustomerById(formCursor.getLong(17));
							if (customer != null) {
								addressPartOne = customer.getName();
								boolean showCustomerName = formCursor.isNull(18) ?
										true :
										Boolean.parseBoolean(formCursor.getString(18));
								if (!TextUtils.isEmpty(addressPartOne) && showCustomerName) {
									restOfAddressParts.add(addressPartOne);
								}
							}
						}

						// The address parts come as value and flag pairs (22/23, 24/25, 26/27,
						// 28/29, 30/31, 32/33, 34/35). A value is appended when it is non-null and
						// its flag is null or parses to true. Column 24 "MG Road" with a null
						// column 25, plus column 26 "Floor 2" with column 27 "false", gives just
						// "MG Road".
						boolean Pincode = formCursor.isNull(23) ?
								true :
								Boolean.parseBoolean(formCursor.getString(23));
						if (!formCursor.isNull(22) && Pincode) {
							restOfAddressParts.add(formCursor.getString(22));
							isCustomerNotNull = true;
						}

						boolean addressLine1 = formCursor.isNull(25) ?
								true :
								Boolean.parseBoolean(formCursor.getString(25));
						if (!formCursor.isNull(24) && addressLine1) {
							restOfAddressParts.add(formCursor.getString(24));
							isCustomerNotNull = true;
						}
						boolean addressLine2 = formCursor.isNull(27) ?
								true :
								Boolean.parseBoolean(formCursor.getString(27));
						if (!formCursor.isNull(26) && addressLine2) {
							restOfAddressParts.add(formCursor.getString(26));
							isCustomerNotNull = true;
						}
						boolean cities = formCursor.isNull(29) ?
								true :
								Boolean.parseBoolean(formCursor.getString(29));
						if (!formCursor.isNull(28) && cities) {
							restOfAddressParts.add(formCursor.getString(28));
							isCustomerNotNull = true;
						}
						boolean area = formCursor.isNull(31) ?
								true :
								Boolean.parseBoolean(formCursor.getString(31));
						if (!formCursor.isNull(30) && area) {
							restOfAddressParts.add(formCursor.getString(30));
							isCustomerNotNull = true;
						}

						boolean landmarks = formCursor.isNull(33) ?
								true :
								Boolean.parseBoolean(formCursor.getString(33));
						if (!formCursor.isNull(32) && landmarks) {
							restOfAddressParts.add(formCursor.getString(32));
							isCustomerNotNull = true;
						}

						boolean showLastPart = formCursor.isNull(35) ?
								true :
								Boolean.parseBoolean(formCursor.getString(35));
						if (!formCursor.isNull(34) && showLastPart) {
							restOfAddressParts.add(formCursor.getString(34));
							isCustomerNotNull = true;
						}
						addressPartTwo = TextUtils.join(", ", restOfAddressParts);
						holder.addressTextView.setText(addressPartTwo);
						// Column 36 is a location string. Only a value holding a comma is split
						// into two doubles for bindExtraInfo, so "12.9,77.6" gives 12.9 and 77.6;
						// otherwise null coordinates are passed.
						String location = null;
						location = formCursor.getString(36);
						if (location == null || location.indexOf(",") == -1) {
							AppUtils.bindExtraInfo(CustomEntityHistoriesActivity.this, holder.addressTextView,
									addressPartTwo, addressPartOne, null, null, isCustomerNotNull);
							holder.addressTextView.setVisibility(AppUtils.hasText(addressPartTwo) ? View.VISIBLE : View.GONE);
						} else {
							String latlng[] = location.split(",");
							if (latlng.length == 2 && latlng[0] != null && latlng[1] != null) {
								AppUtils.bindExtraInfo(CustomEntityHistoriesActivity.this, holder.addressTextView,
										addressPartTwo, addressPartOne, Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]),
										isCustomerNotNull);
							}
						}
					} else {
						holder.customerNameTextView.setVisibility(View.GONE);
						holder.phoneNumberTextView.setVisibility(View.GONE);
						holder.addressTextView.setVisibility(View.GONE);
					}

				}
				if (formCursor != null) {
					formCursor.close();
				}

			} else if (type == 3) {
				// Route plan rows hide the contact views and make priority INVISIBLE, which keeps
				// its space. Status 2 gives completed_color, and the title always comes from
				// column 2.
				if (holder.customerNameTextView != null)
					holder.customerNameTextView.setVisibility(View.GONE);
				if (holder.phoneNumberTextView != null)
					holder.phoneNumberTextView.setVisibility(View.GONE);
				if (holder.addressTextView != null)
					holder.addressTextView.setVisibility(View.GONE);
				if (holder.priorityTextView != null)
					holder.priorityTextView.setVisibility(View.INVISIBLE);

				RoutePlan2 routePlan = assignedRouteStore.findRouteByLocalId(cursor.getLong(0)
						- 3000000000000000L);

				if (routePlan != null && routePlan.getStatus() != null && routePlan.getStatus() == 2) {
					holder.titleTextView.setTextColor(getResources().getColor(R.color.completed_color));
				}
				holder.titleTextView.setText(cursor.getString(2));
			} else if (type == 2) {
				if (holder.customerNameTextView != null)
					holder.customerNameTextView.setVisibility(View.GONE);
				if (holder.phoneNumberTextView != null)
					holder.phoneNumberTextView.setVisibility(View.GONE);
				if (holder.addressTextView != null)
					holder.addressTextView.setVisibility(View.GONE);
				if (holder.priorityTextView != null)
					holder.priorityTextView.setVisibility(View.INVISIBLE);
				holder.titleTextView.setText(cursor.getString(2));
			} else {
				holder.titleTextView.setText(cursor.getString(2));
			}

			// The icon stage runs only when the holder's typeImageView carries the typeImageView
			// id.
			if (holder.typeImageView.getId() == R.id.typeImageView) {

				if (type == 1) {

					// Checks run in the order rejected, completed, overdue (due time before now),
					// then active. Each has a recurring variant, chosen when the recurring parent
					// id is non-null and not equal to 0.
					Job job = jobService.getJob(cursor.getLong(0)
							- 1000000000000000L);

					if (job != null) {
						boolean isRecurringJob = job.getRecurringParentId() != null &&
								!AppUtils.isEqualId(job.getRecurringParentId(), 0L);

						if (job.isRejected() != null && job.isRejected()) {

							if (isRecurringJob) {
								holder.typeImageView.setImageResource(R.drawable.item_recurring_job_rejected);
							} else {
								holder.typeImageView.setImageResource(R.drawable.item_job_rejected);
							}

						} else if (job.isCompleted() != null && job.isCompleted()) {

							if (isRecurringJob) {
								holder.typeImageView.setImageResource(R.drawable.item_recurring_job_completed);
							} else {
								holder.typeImageView.setImageResource(R.drawable.item_job_completed);
							}

						} else if (new Date().after(job.getDueTime())) {
							if (isRecurringJob) {
								holder.typeImageView.setImageResource(R.drawable.item_recurring_job_overdue);
							} else {
								holder.typeImageView.setImageResource(R.drawable.item_job_overdue);
							}

						} else {
							if (isRecurringJob) {
								holder.typeImageView.setImageResource(R.drawable.item_job_recurring);
							} else {
								holder.typeImageView.setImageResource(R.drawable.job_home);
							}
						}
					}


				} else if (type == 3) {

					// Uses the same order as jobs, with status 2 meaning completed and the end
					// time deciding overdue.
					RoutePlan2 routePlan = assignedRouteStore.findRouteByLocalId(cursor.getLong(0)
							- 3000000000000000L);

					boolean isRecurringRoutePlan = routePlan != null && routePlan.getRecurringParentId() != null &&
							!AppUtils.isEqualId(routePlan.getRecurringParentId(), 0L);

					if (routePlan != null && routePlan.isRejected() != null && routePlan.isRejected()) {

						if (isRecurringRoutePlan) {
							holder.typeImageView.setImageResource(R.drawable.item_recurring_route_plan_rejected);
						} else {
							holder.typeImageView.setImageResource(R.drawable.item_route_plan_rejected);
						}
					} else if (routePlan != null && routePlan.getStatus() != null && routePlan.getStatus() == 2) {

						if (isRecurringRoutePlan) {
							holder.typeImageView.setImageResource(R.drawable.item_recurring_route_plan_completed);
						} else {
							holder.typeImageView.setImageResource(R.drawable.item_route_plan_completed);
						}

					} else if (routePlan != null && new Date().after(routePlan.getEndTime())) {

						if (isRecurringRoutePlan) {
							holder.typeImageView.setImageResource(R.drawable.item_recurring_route_plan_overdue);
						} else {
							holder.typeImageView.setImageResource(R.drawable.item_route_plan_overdue);
						}

					} else {

						if (isRecurringRoutePlan) {
							holder.typeImageView.setImageResource(R.drawable.item_route_plan_recurring);
						} else {
							holder.typeImageView.setImageResource(R.drawable.route_plans_home);
						}
					}

				} else if (type == 2) {
					// Forms and type 5 rows always get a fixed icon.
					holder.typeImageView.setImageResource(R.drawable.form_home);
				} else if (type == 5) {
					holder.typeImageView.setImageResource(R.drawable.work_spec_home);
				} else if (type == 4) {
					// A second form-fields cursor is opened for the icon stage because the title
					// stage closed its own.
					Cursor formCursor = workService.getFormFieldsCursor(cursor.getLong(0)
							- 4000000000000000L);
					if (formCursor != null && formCursor.moveToNext()) {
						// When column 43 is 1, an invitation icon is chosen from column 44: 1
						// gives accepted, -1 gives rejected, and anything else, including null,
						// gives the plain invitation icon.
						Integer invitationStatus = formCursor.isNull(43) ?
								null :
								formCursor.getInt(43);
						Integer invitationResponseStatus = formCursor.isNull(44) ?
								null :
								formCursor.getInt(44);
						if (invitationStatus != null && invitationStatus == 1) {
							if (invitationResponseStatus != null && invitationResponseStatus == 1) {
								holder.typeImageView.setImageResource(R.drawable.item_work_invitation_accepted);
							} else if (invitationResponseStatus != null && invitationResponseStatus == -1) {
								holder.typeImageView.setImageResource(R.drawable.item_work_invitation_rejected);
							} else {
								holder.typeImageView.setImageResource(R.drawable.item_work_invitation);
							}
						} else {

							// Otherwise column 38 "true" means rejected, and a non-null, non-zero
							// column 40 means recurring.
							boolean isRejectedWork = formCursor.isNull(38) ?
									false :
									Boolean.parseBoolean(formCursor.getString(38));
							Long recurringParentId = formCursor.isNull(40) ?
									null :
									formCursor.getLong(40);
							boolean isRecurringWork = recurringParentId != null &&
									!AppUtils.isEqualId(recurringParentId, 0L);

							if (isRejectedWork) {

								if (isRecurringWork) {
									holder.typeImageView.setImageResource(R.drawable.item_recurring_work_rejected);
								} else {
									holder.typeImageView.setImageResource(R.drawable.item_work_reject);
								}
							} else {

								// Completed needs a WorkStatusDto that has both the completed flag
								// and a completion time; only without that does the column 13 due
								// date decide between overdue and active.
								WorkStatusDto workCompletion = workStatusStore.getByLocalWorkId(formCursor.getLong(0));

								if (workCompletion != null &&
										workCompletion.getCompleted() != null && workCompletion.getCompleted() &&
										workCompletion.getCompletionTime() != null) {

									if (isRecurringWork) {
										holder.typeImageView.setImageResource(R.drawable.item_recurring_work_completed);
									} else {
										holder.typeImageView.setImageResource(R.drawable.item_work_complete);
									}
								} else {
									Date currentDate = new Date();
									Date dueDate = in.dorsanex.common.DateUtils2.parseDate(formCursor.getString(13));
									if (dueDate != null && currentDate.after(dueDate)) {

										if (isRecurringWork) {
											holder.typeImageView.setImageResource(R.drawable.item_recurring_work_overdue);
										} else {
											holder.typeImageView.setImageResource(R.drawable.item_work_overdue);
										}

									} else {
										if (isRecurringWork) {
											holder.typeImageView.setImageResource(R.drawable.item_work_recurring);
										} else {
											holder.typeImageView.setImageResource(R.drawable.item_work);
										}
									}
								}
							}
						}
					}
					if (formCursor != null) {
						formCursor.close();
					}
				} else if (holder.nextImageView.getId() == R.id.nextImageView) {
					if (type == 1
							|| type == 3
							|| type == 2
							|| type == 4
							|| type == 5) {
						holder.nextImageView.setVisibility(View.VISIBLE);
					} else {
						holder.nextImageView.setVisibility(View.GONE);
					}
				}
			}

			// The day header appears only on the first row of each day.
			if (isSameDayAsPrevious(cursor)) {
				holder.dateTextView.setVisibility(View.GONE);
			} else {
				// The header is timeFormat applied to the start time, prefixed with "Today, " when
				// that date is the current day; an unparsable start leaves the text empty.
				Date date = in.dorsanex.common.DateUtils2.parseDate(cursor.getString(5));
				StringBuffer dateText = new StringBuffer();
				if (date != null && DateUtils.isToday(date.getTime()))
					dateText.append("Today, ");
				if (date != null) {
					dateText.append(new StringBuffer(timeFormat.format(date)));
				}
				holder.dateTextView.setText(dateText.toString());
				holder.dateTextView.setVisibility(View.VISIBLE);
			}
			// Column 5 is the start and column 6 the end; both are parsed again here for the range
			// shown below.
			Date startTime = in.dorsanex.common.DateUtils2.parseDate(cursor.getString(5));
			Date endTime = in.dorsanex.common.DateUtils2.parseDate(cursor.getString(6));

			holder.timeTextView.setVisibility(View.VISIBLE);

			// When both ends fall on one day, the range is printed as two dateFormat values joined
			// by " - "; otherwise dateTimeFormat is used on both. If either end is missing, the
			// previous text is left in place.
			if (type == 1) {

				if (startTime != null && endTime != null) {
					if (AppUtils.isSameDay(startTime, endTime)) {
						holder.timeTextView.setText(dateFormat.format(startTime) + " - "
								+ dateFormat.format(endTime));

					} else {
						holder.timeTextView.setText(dateTimeFormat.format(startTime) + " - "
								+ dateTimeFormat.format(endTime));
					}
				}

			} else if (type == 4 || type == 5) {
				startTime = in.dorsanex.common.DateUtils2.parseDate(cursor.getString(5));
				endTime = in.dorsanex.common.DateUtils2.parseDate(cursor.getString(6));
				if (startTime != null && endTime != null) {
					if (AppUtils.isSameDay(startTime, endTime)) {
						holder.timeTextView.setText(dateFormat.format(startTime) + " - "
								+ dateFormat.format(endTime));

					} else {
						holder.timeTextView.setText(dateTimeFormat.format(startTime) + " - "
								+ dateTimeFormat.format(endTime));
					}
				}


				// Type 5 always shows the time. For works, column 14 hides it only when it parses
				// as false, and a null value keeps it visible.
				if (type == 5)
					holder.timeTextView.setVisibility(View.VISIBLE);
				else {
					Cursor formCursor = workService.getFormFieldsCursor(cursor.getLong(0)
							- 4000000000000000L);
					if (formCursor != null && formCursor.moveToNext()) {
						boolean hasDueDate = formCursor.isNull(14) ?
								true :
								Boolean.parseBoolean(formCursor.getString(14));
						if (hasDueDate) {
							holder.timeTextView.setVisibility(View.VISIBLE);


						} else {
							holder.timeTextView.setVisibility(View.GONE);

						}
					}
					if (formCursor != null) {
						formCursor.close();
					}
				}

			} else if (type == 3) {
				// Route plans show a start and end time range formatted with timeFormat.
				if (startTime != null && endTime != null) {
					holder.timeTextView.setText(timeFormat.format(startTime) + " - "
							+ timeFormat.format(endTime));
				}

			} else if (type == 2) {
				// Forms show the column 3 date through formDateFormat.
				Date date = in.dorsanex.common.DateUtils2.parseDate(cursor.getString(3));
				if (date != null) {
					holder.timeTextView.setText(formDateFormat.format(date));
				}
			} else {
				// Other types show column 3 as raw text when it is non-empty.
				String extraInfo = cursor.getString(3);
				if (!TextUtils.isEmpty(extraInfo)) {
					holder.timeTextView.setText(extraInfo);
				}
			}

			// Column 4 extra info is shown only for jobs and forms.
			if ((type == 1)
					|| (type == 2)) {

				holder.extraInfoTextView.setText(cursor.getString(4));

				holder.extraInfoTextView.setVisibility(View.VISIBLE);

			} else if (type == 3) {
				if (holder.customerNameTextView != null)
					holder.customerNameTextView.setVisibility(View.GONE);
				if (holder.phoneNumberTextView != null)
					holder.phoneNumberTextView.setVisibility(View.GONE);
				if (holder.addressTextView != null)
					holder.addressTextView.setVisibility(View.GONE);
				if (holder.priorityTextView != null)
					holder.priorityTextView.setVisibility(View.GONE);
				holder.extraInfoTextView.setVisibility(View.GONE);

			} else {
				holder.extraInfoTextView.setVisibility(View.GONE);
			}

			// draftKey is the draft count: JobHistoryDao by job id, WorkStatusHistoryDao by the
			// work's local id, or 1 for a form whose draft flag is true. Any positive value shows
			// the draft icon instead of the pending-sync icon.
			int draftKey = 0;

			if (type == 1) {
				Job job = jobService.getJob(cursor.getLong(0) - 1000000000000000L);
				if (job != null) {
					draftKey = JobHistoryDao.getInstance(getApplicationContext()).countDraftForms(job.getId());
				}

			} else if (type == 4) {
				Work work = workService.getWork(cursor.getLong(0) - 4000000000000000L);
				if (work != null) {
					draftKey = WorkStatusHistoryDao.getInstance(getApplicationContext()).countDraftForms(work.getLocalId());
				}

			} else if (type == 2) {
				Form form = formService.getForm(cursor.getLong(0) - 2000000000000000L);
				if (form != null && form.getDraft() != null && form.getDraft()) {
					draftKey = 1;
				}
			}

			if (draftKey > 0) {
				holder.syncImageView.setImageResource(R.drawable.ic_draft);
				holder.syncImageView.setVisibility(View.VISIBLE);
			} else {
				// Column 7 counts as dirty only when it is exactly the string "true".
				boolean dirty = "true".equals(cursor.getString(7));
				if (dirty) {
					holder.syncImageView.setImageResource(R.drawable.ic_sync_pending);
					holder.syncImageView.setVisibility(View.VISIBLE);
				} else {
					holder.syncImageView.setVisibility(View.GONE);
				}
			}


			// Item ids carry a type offset: 1e15 jobs, 2e15 forms, 3e15 route plans,
			// 4e15 local works, above 5e15 remote works.
			holder.parentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Each range is open at both ends, so an id of exactly 2e15 opens nothing. Row
					// id 1000000000000042 opens JobActivity with _id 42.
					if (itemId > 1000000000000000L && itemId < 2000000000000000L) {
						Intent jobDetailsActivityIntent = new Intent(CustomEntityHistoriesActivity.this, JobActivity.class);
						long jobId = itemId - 1000000000000000L;
						jobDetailsActivityIntent.putExtra("_id", jobId);
						startActivity(jobDetailsActivityIntent);
					} else if (itemId > 3000000000000000L && itemId < 4000000000000000L) {
						long routeId = itemId - 3000000000000000L;
						Intent detailIntent = new Intent(CustomEntityHistoriesActivity.this, RoutePlanDetailActivity.class);
						detailIntent.putExtra("_id", routeId);
						startActivity(detailIntent);
					} else if (itemId > 4000000000000000L && itemId < 5000000000000000L) {
						long workId = itemId - 4000000000000000L;
						// Local works open read-only, with the spec id looked up from the local
						// work id.
						Long workSpecId = workService.getWorkSpecIdFor(workId);
						Intent workActivityIntent = new Intent(CustomEntityHistoriesActivity.this, WorkActivity.class);
						workActivityIntent.putExtra("editMode", false);
						workActivityIntent.putExtra("workSpecId", workSpecId);
						workActivityIntent.putExtra("_id", workId);
						startActivity(workActivityIntent);
					} else if (itemId > 2000000000000000L && itemId < 3000000000000000L) {

						// A form with a known spec id opens from local data; a null or 0 spec id
						// means it is fetched by its remote id instead.
						long formId = itemId - 2000000000000000L;
						Long formSpecId = formService.getFormSpecIdByFormId(formId);
						if (formSpecId != null && formSpecId != 0) {
							Intent formIntent;
							// The modern engine opens a draft for filling, tied to this entity,
							// and any other form in VIEW mode; the older FormActivity gets
							// action_customer_history with the form and spec ids.
							if (preferences.isModernFormEngine()) {
								boolean isDraftForm = formService.getForm(formId).isDraft();
								if (isDraftForm) {
									formIntent = AdvancedFormActivity.createFillActivityIntentCustomEntity(
											CustomEntityHistoriesActivity.this, formId, localCustomEntityId
									);
								} else {
									formIntent = AdvancedFormActivity.createLinkedFormIntent(
											CustomEntityHistoriesActivity.this, formId,
											FormController.ViewMode.VIEW,
											FormController.FormAction.OPEN_CUSTOM_ENTITY_HISTORY_FORM,
											localCustomEntityId, true);
								}
							} else {
								formIntent = new Intent(CustomEntityHistoriesActivity.this, FormActivity.class);
								formIntent.setAction("action_customer_history");
								formIntent.putExtra("_id", formId);
								formIntent.putExtra("form_spec_id", formSpecId);
							}

							startActivity(formIntent);
						} else {
							// Both engines receive the form's remote id; the older one uses
							// action_search_by_remote_form_id.
							Intent formIntent;
							if (preferences.isModernFormEngine()) {
								formIntent = FetchFormActivity.createIntent(
										CustomEntityHistoriesActivity.this, formService.getRemoteId(formId));
							} else {
								formIntent = new Intent(CustomEntityHistoriesActivity.this, FormActivity.class);
								formIntent.putExtra("remote_id", formService.getRemoteId(formId));
								formIntent.setAction("action_search_by_remote_form_id");
							}
							startActivity(formIntent);
						}
					} else if (itemId > 5000000000000000L) {
						// Ids above 5e15 carry a remote work id, so 5000000000000007 gives remote
						// id 7. A local copy opens like a local work; without one, WorkActivity is
						// asked to search by the remote id.
						long remoteWorkId = itemId - 5000000000000000L;
						Long localWorkId = workService.getLocalIdFromRemote(remoteWorkId);
						if (localWorkId != null) {
							Long workSpecId = workService.getWorkSpecIdFor(localWorkId);
							Intent workActivityIntent = new Intent(CustomEntityHistoriesActivity.this, WorkActivity.class);
							workActivityIntent.putExtra("editMode", false);
							workActivityIntent.putExtra("workSpecId", workSpecId);
							workActivityIntent.putExtra("_id", localWorkId);
							startActivity(workActivityIntent);
						} else {
							Intent searchByRemoteIdIntent = new Intent(CustomEntityHistoriesActivity.this, WorkActivity.class);
							searchByRemoteIdIntent.putExtra("remote_id", remoteWorkId);
							searchByRemoteIdIntent.setAction("action_search_by_remote_work_id");
							startActivity(searchByRemoteIdIntent);
						}

					}
				}


			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home triggers back navigation and still passes the item on to super.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows the loading text, then builds a CursorLoader from the app context, CustomEntityHistories's
	 * uri and projection, the local entity id as a string (17 becomes "17") and three nulls.
	 */
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
		return new androidx.loader.content.CursorLoader(getApplicationContext(),
				EffortProvider.CustomEntityHistories.uri,
				EffortProvider.CustomEntityHistories.projection,
				"" + localCustomEntityId, null, null);
	}

	/**
	 * Restores the empty-state text and gives the delivered cursor to historyAdapter.swapCursor.
	 */
	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
		emptyView.setText("No Custom entity history");
		historyAdapter.swapCursor(cursor);
	}

	/**
	 * Passes null to historyAdapter.swapCursor.
	 */
	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		historyAdapter.swapCursor(null);
	}

	/**
	 * Fetches more histories for this entity on a worker thread and saves them under the local id.
	 * The list changes only through the getSupportLoaderManager().restartLoader call in onPostExecute.
	 */
	private class FetchHistoriesTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... params) {
			preferences = SettingsStore.getInstance(getApplicationContext());
			// Builds the request URL, then AppUtils.appendCredentials adds to it before any
			// request is sent.
			String url = buildHistoryUrl();
			try {
				url = AppUtils.appendCredentials(url, "");
				okhttp3.OkHttpClient httpClient = AppUtils
						.createHttpClient(CustomEntityHistoriesActivity.this.getApplicationContext());
				okhttp3.Request.Builder builder =
						new okhttp3.Request.Builder();
				builder.url(url);
				String json = httpClient.newCall(builder.build()).execute().body().string();

				// A JSON object reply counts as unexpected and nothing is saved; only an array is
				// passed to saveHistories. Toasts go through runOnUiThread because doInBackground
				// runs off the main thread.
				Object jsonObject = new JSONTokener(json).nextValue();
				if (jsonObject instanceof JSONObject) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
						}
					});
				} else if (jsonObject instanceof JSONArray) {
					JSONArray histories = (JSONArray) jsonObject;
					// An empty array shows the "no more" toast but is still passed to
					// saveHistories.
					if (histories.length() <= 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "There are no more histories on the cloud.", Toast.LENGTH_LONG).show();
							}
						});
					}
					AppUtils.saveHistories(histories, getApplicationContext(), localCustomEntityId);
				}

			} catch (MalformedURLException e) {
			} catch (JSONException e) {
			} catch (IOException e) {
				// Only network errors are reported to the user. Malformed URL, JSON and parse
				// errors end the task silently, and onPostExecute runs in every case.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
					}
				});
			} catch (ParseException e) {
			}
			return null;
		}


		@Override
		protected void onPostExecute(Long aVoid) {
			super.onPostExecute(aVoid);
			// Runs on the main thread whatever the outcome: it refreshes, hides the spinner and
			// re-enables the button, undoing onLoadMoreButtonClick.
			getSupportLoaderManager().restartLoader(0, null, CustomEntityHistoriesActivity.this);
			progressSpinner.setVisibility(View.GONE);
			loadMoreButton.setEnabled(true);
		}

		private String buildHistoryUrl() {
			// The path is service/customEntityHistory/<employeeId>/<remoteCustomEntityId> under
			// server_base_url, so employee 9 and entity 55 give
			// ".../service/customEntityHistory/9/55", followed by the auth parameters.
			Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
			uriBuilder.appendEncodedPath("service/customEntityHistory/" + preferences.getString("employeeId") + "/" + remoteCustomEntityId);
			AppUtils.appendAuthParams(
					getApplicationContext(), uriBuilder, true);

			// customEntityHistoryDao returns one id per history type. Each non-null id becomes its own
			// query parameter: type 2 as formId, type 4 as workId, type 3 as assignRouteId and
			// type 1 as empVisitId.
			Long jobId = customEntityHistoryDao.getIdByType(1);
			Long formId = customEntityHistoryDao.getIdByType(2);
			Long timesheetId = customEntityHistoryDao.getIdByType(3);
			Long workId = customEntityHistoryDao.getIdByType(4);

			if (formId != null) {
				uriBuilder.appendQueryParameter("formId", formId + "");
			}
			if (workId != null) {
				uriBuilder.appendQueryParameter("workId", workId + "");
			}
			if (timesheetId != null) {
				uriBuilder.appendQueryParameter("assignRouteId", timesheetId + "");
			}
			if (jobId != null) {
				uriBuilder.appendQueryParameter("empVisitId", jobId + "");
			}
			return uriBuilder.build().toString();
		}
	}

	/**
	 * The button stays disabled until FetchHistoriesTask.onPostExecute re-enables it, so a second
	 * tap cannot start another fetch while one is running.
	 */
	public void onLoadMoreButtonClick(View view) {
		progressSpinner.setVisibility(View.VISIBLE);
		loadMoreButton.setEnabled(false);
		new FetchHistoriesTask().execute();
	}

	/**
	 * Called through Reloadable; it makes the same getSupportLoaderManager().restartLoader(0, null, this) call as
	 * onResume and the fetch task.
	 */
	@Override
	public void reload() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

}
