/*
 * Shows one customer's history (jobs, forms, route plans and works) as a list grouped by date, and
 * can pull more entries from the server. onCreate reads the local customer id, gets the stores,
 * attaches an adapter with no cursor and starts a background cleanup. When that cleanup finishes
 * it sets forceLoad and calls getSupportLoaderManager().initLoader with id 0 and this activity. onCreateLoader then builds the
 * query on the CustomerHistories URI for that customer, and onLoadFinished hands the result to the adapter.
 * Each row id holds its kind in its range: 10^15 for jobs, 2·10^15 forms, 3·10^15 routes, 4·10^15
 * works and above 5·10^15 remote works. Binding and click handling subtract that offset to get the
 * store's own id.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.CustomerHistoryDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.JobHistoryDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.RoutePlan2;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomerHistoriesActivity extends BaseActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, Reloadable {
	/**
	 * Full date-time format, used only for the timestamp of form rows (type 2).
	 */
	private SimpleDateFormat formDateFormat;
	private JobsDao jobsDao;
	/**
	 * Used for route lookups while binding rows. It comes from the same getInstance call as
	 * assignedRouteStore, which handles refresh and cleanup.
	 */
	private AssignedRouteStore routeStore;
	private SettingsStore settingsStore;
	CustomerRepository customerRepository;
	private TextView emptyTextView;
	/**
	 * Local row id of the customer whose history is shown. It is 0 when the launching intent
	 * carries no extra, and it is passed as a string into the query built in onCreateLoader.
	 */
	private long localCustomerId;
	private WorksDao worksDao;
	private CustomerHistoryDao customerHistoryDao;
	private FormRepository formRepository;
	private WorkStatusStore workStatusStore;
	private AssignedRouteStore assignedRouteStore;
	private Button loadMoreButton;
	/**
	 * Server id of the customer, resolved once in onCreate. The fetch URL path embeds it, so when
	 * it is null the load-more button stays disabled.
	 */
	private Long customerRemoteId;
	/**
	 * Stays false until the first HistoryCleanupTask finishes. After that, every onResume
	 * refreshes all stores and reruns the query.
	 */
	private boolean forceLoad;
	private Toolbar mToolbar;
	private ProgressBar progressBar;
	private Context activityContext;
	private RecyclerView recyclerView;
	private CustomerHistoryAdapter adapter;
	/**
	 * Time-only format, used for job and work ranges that start and end on the same day.
	 */
	private SimpleDateFormat timeFormat;
	/**
	 * Date-only format, used for the date header and for route plan ranges.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Date-time format, used for job and work ranges that span more than one day.
	 */
	private SimpleDateFormat dateTimeFormat;

	/**
	 * Called through Reloadable; reruns the query with id 0 and this activity as callback, the
	 * same call onResume and the fetch task make.
	 */
	@Override
	public void reload() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Hands null to the adapter through swapCursor, the counterpart of onLoadFinished, which hands it the new cursor.
	 */
	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Replaces the loading text set in onCreateLoader with the empty message built from the
	 * configurable customer label, then hands the cursor to the adapter. For example, a label of
	 * "Client" gives "No Client history".
	 */
	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
		String customerHistory = settingsStore.getHtmlString("label_customer_singular", "Customer") + " history";
		emptyTextView.setText("No " + customerHistory);
		adapter.swapCursor(data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration comFigurationNewAds) {
		super.onConfigurationChanged(comFigurationNewAds);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("localCustomerId", localCustomerId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_history);
		// The toolbar is optional in the layout, so setSupportActionBar runs only when it is found.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
		progressBar.setVisibility(View.GONE);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
		}
		activityContext = this;
		customerRepository = CustomerRepository.getInstance(this.getApplicationContext());
		settingsStore = SettingsStore.getInstance(this.getApplicationContext());
		EntityDao.getInstance(this.getApplicationContext());
		worksDao = WorksDao.getInstance(this.getApplicationContext());
		customerHistoryDao = CustomerHistoryDao.getInstance(this.getApplicationContext());
		formRepository = FormRepository.getInstance(this.getApplicationContext());
		assignedRouteStore = AssignedRouteStore.getInstance(this.getApplicationContext());
		EffortApplication.setPendingAction(null);
		progressBar.setVisibility(View.GONE);
		// A restored state takes priority over the intent. getLongExtra falls back to 0 when the
		// extra is absent.
		if (savedInstanceState != null) {
			localCustomerId = savedInstanceState.getLong("localCustomerId");
		} else {
			Intent intent = getIntent();
			localCustomerId = intent.getLongExtra("localCustomerId", 0);
		}
		// All four formats come from Utils for the app context. They are read once here and reused
		// for every row bound later.
		timeFormat = AppUtils.getTimeFormat(getApplicationContext());
		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		dateTimeFormat = AppUtils.getDateTimeFormat(getApplicationContext());
		formDateFormat = Utils.getFullDateTimeFormat(getApplicationContext());
		jobsDao = JobsDao.getInstance(getApplicationContext());
		routeStore = AssignedRouteStore.getInstance(getApplicationContext());
		settingsStore = SettingsStore.getInstance(this.getApplicationContext());
		workStatusStore = WorkStatusStore.getInstance(getApplicationContext());

		ActionBar actionBar = getSupportActionBar();
		AppUtils.styleActionBar(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// The label falls back to "Customer", so by default the bar is titled "Customer history",
		// with the customer's name as the second text.
		String customerHistory = settingsStore.getHtmlString("label_customer_singular", "Customer") + " history";
		String customer_name = customerRepository.getCustomerNameOf(localCustomerId);
		actionBar.setTitle(customerHistory);
		actionBar.setSubtitle(customer_name);
		emptyTextView = (TextView) findViewById(android.R.id.empty);
		emptyTextView.setText("No " + customerHistory);
		loadMoreButton = (Button) findViewById(R.id.loadMoreButton);
		styleButton(loadMoreButton);
		recyclerView = (RecyclerView) findViewById(R.id.customerHistoriesRecyclerView);
		// Tells the RecyclerView that adapter changes never alter its own size, which lets it skip
		// relayout of the list container.
		recyclerView.setHasFixedSize(true);
		// Only customers known to the server can fetch more history, because the remote id is part
		// of the request path.
		customerRemoteId = customerRepository.getRemoteIdOf(localCustomerId);
		if (customerRemoteId != null) {
			loadMoreButton.setEnabled(true);
		} else {
			loadMoreButton.setEnabled(false);
		}
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		// Created without a cursor; rows appear only after onLoadFinished hands one over.
		adapter = new CustomerHistoryAdapter(this, null);
		recyclerView.setAdapter(adapter);

		// Deletes stale local records in the background. Its completion, not onCreate, triggers
		// the first query, so the list fills only after this pass.
		new HistoryCleanupTask().execute("None");
	}

	/**
	 * Binds history rows from the cursor handed over by onLoadFinished. Column 0 holds the offset id, column 1
	 * the type, column 2 the title, columns 5 and 6 the start and end, and column 7 the sync flag.
	 * Binding a row can query jobs, works, routes and forms again by the decoded id, so every bind
	 * does database work.
	 */
	public class CustomerHistoryAdapter extends app.adapters.CursorRecyclerAdapter<CustomerHistoryAdapter.HistoryViewHolder> {

		private Context context;
		public AdapterView.OnItemClickListener itemClickListener;

		public CustomerHistoryAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			this.context = context;
		}

		/**
		 * Holds one row's views. The listener attached here is replaced in v by one that opens the
		 * entry behind the row.
		 */
		public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			private final ImageView typeImageView, syncImageView, nextImageView;
			private final TextView dateTextView, titleTextView, extraInfoTextView, priorityTextView, timeTextView,
					contactNameTextView, phoneNumberTextView, addressTextView;
			private final LinearLayout parentLayout;

			public HistoryViewHolder(View v) {
				super(v);
				typeImageView = v.findViewById(R.id.typeImageView);
				syncImageView = v.findViewById(R.id.syncImageView);
				nextImageView = v.findViewById(R.id.nextImageView);
				dateTextView = v.findViewById(R.id.dateTextView);
				setCustomTheme(dateTextView);
				titleTextView = v.findViewById(R.id.titleTextView);
				extraInfoTextView = v.findViewById(R.id.extraInfoTextView);
				priorityTextView = v.findViewById(R.id.priorityTextView);
				timeTextView = v.findViewById(R.id.timeTextView);
				contactNameTextView = v.findViewById(R.id.agendaJobCustomerPrimaryContactNameTextView);
				phoneNumberTextView = v.findViewById(R.id.agendaJobPhoneNumberTextView);
				addressTextView = v.findViewById(R.id.agendaJobAddressTextView);
				parentLayout = v.findViewById(R.id.parentLayout);
				parentLayout.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				AdapterView.OnItemClickListener listener = itemClickListener;
			}
		}

		/**
		 * Inflates one history row without attaching it. The parent supplies only the layout
		 * params.
		 */
		@Override
		public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.list_item_customer_history, viewGroup, false);
			return new HistoryViewHolder(view);
		}

		/**
		 * Compares the start-date column (5) of this row with the row above, then moves the cursor
		 * back so the caller keeps reading the current row. The first row, or an empty date on
		 * either side, returns false, so a date header is shown there.
		 */
		public boolean isSameDateAsPrevious(final Cursor cursor) {
			int currentCursorPosition = cursor.getPosition();
			if (currentCursorPosition > 0) {
				String currentDate = cursor.getString(5);
				cursor.moveToPrevious();
				String previousDate = cursor.getString(5);
				cursor.moveToPosition(currentCursorPosition);
				if (!TextUtils.isEmpty(currentDate) && !TextUtils.isEmpty(previousDate)) {
					return AppUtils.isSameDate(currentDate, previousDate);
				}
			}
			return false;
		}

		/**
		 * Fills a row in stages: the type-specific title, colors and contact/address lines; the
		 * type icon; the date header and time range; extra info; the sync badge; and finally the
		 * click listener. Types are 1 job, 2 form, 3 route plan and 4 work, and each is decoded
		 * with its own offset. Every other type falls back to the plain title.
		 */
		@Override
		public void bindView(HistoryViewHolder holder, Cursor cursor) {
			int cursorTypeIndex = 1;
			int type = cursor.getInt(cursorTypeIndex);
			// Stays 0 for the whole bind. Recurrence ids are compared with this value to choose
			// the recurring icon variants.
			Long currentDate = 0L;
			Date start = null;
			Date end = null;
			// Reset first because recycled holders keep the color of the row they showed before.
			holder.titleTextView.setTextColor(Color.BLACK);
			if (type == 1) {
				// For job rows the local job id is the row id minus 10^15, so 1000000000000042 is
				// job 42. Jobs not yet viewed get a bold title built with Html.fromHtml.
				if (jobsDao.isViewed(cursor.getLong(0) - 1000000000000000L)) {
					holder.titleTextView.setText(cursor.getString(2));
				} else {
					holder.titleTextView.setText(Html.fromHtml("<b>" + cursor.getString(2) + "</b>"));
				}
				holder.titleTextView.setTextColor(Color.BLACK);
				Job job = jobsDao.getJob(cursor.getLong(0) - 1000000000000000L);
				if (job != null) {
					// Completed jobs take the completed color. Open jobs whose end time has
					// already passed turn red, and the rest stay black.
					if (job.getCompleted() != null && job.getCompleted() == true) {
						if (job.getCompleted() != null && job.getCompleted() == true) {
							holder.titleTextView.setTextColor(
									CustomerHistoriesActivity.this.getResources().getColor(R.color.completed_color));
						}
					} else {
						Date currentTime = new Date();
						Date completeTime = job.getEndTime();
						if (currentTime.after(completeTime)) {
							holder.titleTextView.setTextColor(Color.RED);
						}
					}
					Integer priority = job.getPriority();
					// Priority values start at 1 while PRIORITIES starts at 0, so priority 2 shows
					// PRIORITIES[1]. Null or 0 hides the label.
					if (priority == null || priority == 0) {
						holder.priorityTextView.setVisibility(View.GONE);
					} else {
						holder.priorityTextView.setVisibility(View.VISIBLE);
						holder.priorityTextView.setText(JobActivity.PRIORITIES[priority - 1]);
					}
					// With showJobAddresses on (the default), the address line joins the customer
					// name and every non-empty address part with ", ". For example, a name, a
					// street and a city give "Name, Street, City". isAddressAvailable tracks only
					// real address parts, not the name, and is passed to setAddressLink along with
					// the job's coordinates.
					if (settingsStore.getBoolean("showJobAddresses", true)) {
						String customerName = "";
						List customerJobDetailsList;
						customerJobDetailsList = new ArrayList<>();
						holder.contactNameTextView.setVisibility(View.VISIBLE);
						holder.phoneNumberTextView.setVisibility(View.VISIBLE);
						holder.addressTextView.setVisibility(View.VISIBLE);
						holder.phoneNumberTextView.setText(job.getPhoneNumber());
						AppUtils.linkPhoneNumber(context, holder.phoneNumberTextView, job.getPhoneNumber());

						boolean phoneVisible = AppUtils.hasText(job.getPhoneNumber());
						holder.phoneNumberTextView.setVisibility(phoneVisible ? View.VISIBLE : View.GONE);
						// Without a customer id the address view is hidden here. It is shown again
						// below whenever the joined text is non-empty.
						if (job.getCustomerId() != null) {
							Customer customer = CustomerRepository.getInstance(getApplicationContext())
									.getCustomerById(job.getCustomerId());
							if (customer != null) {
								String contactDetails = customer.getPrimaryContactName();
								holder.contactNameTextView.setText(contactDetails);

								boolean contactVisible = AppUtils.hasText(contactDetails);
								holder.contactNameTextView.setVisibility(contactVisible ? View.VISIBLE : View.GONE);
								customerName = customer.getName();
								if (!TextUtils.isEmpty(customerName)) {
									customerJobDetailsList.add(customerName);
								}
							}
						} else {
							holder.addressTextView.setVisibility(View.GONE);
						}
						boolean isAddressAvailable = false;

						if (!TextUtils.isEmpty(job.getAddress())) {
							customerJobDetailsList.add(job.getAddress());
							isAddressAvailable = true;
						}
						if (!TextUtils.isEmpty(job.getAddressLine2())) {
							customerJobDetailsList.add(job.getAddressLine2());
							isAddressAvailable = true;
						}
						if (!TextUtils.isEmpty(job.getLocality())) {
							customerJobDetailsList.add(job.getLocality());
							isAddressAvailable = true;
						}
						if (!TextUtils.isEmpty(job.getLandmark())) {
							customerJobDetailsList.add(job.getLandmark());
							isAddressAvailable = true;
						}
						if (!TextUtils.isEmpty(job.getCity())) {
							customerJobDetailsList.add(job.getCity());
							isAddressAvailable = true;
						}
						if (!TextUtils.isEmpty(job.getState())) {
							customerJobDetailsList.add(job.getState());
							isAddressAvailable = true;
						}
						if (!TextUtils.isEmpty(job.getPincode())) {
							customerJobDetailsList.add(job.getPincode());
							isAddressAvailable = true;
						}
						String join = TextUtils.join(", ", customerJobDetailsList);
						holder.addressTextView.setText(join);
						String jobAddress = join;
						AppUtils.bindLocationLink(context, holder.addressTextView, jobAddress, customerName, job.getLatitude(),
								job.getLongitude(), isAddressAvailable);

						boolean addressVisible = AppUtils.hasText(join);
						holder.addressTextView.setVisibility(addressVisible ? View.VISIBLE : View.GONE);
					} else {
						holder.contactNameTextView.setVisibility(View.GONE);
						holder.phoneNumberTextView.setVisibility(View.GONE);
						holder.addressTextView.setVisibility(View.GONE);
					}
				}
			} else if (type == 4) {
				// For work rows the work id is the row id minus 4·10^15. The work cursor supplies
				// the status, priority, customer and address columns used below, and it is closed
				// once this block ends.
				String formName = cursor.getString(2);
				holder.titleTextView.setText(formName);
				List formDetails = new ArrayList();
				String formLocation = "";
				Cursor formCursor = worksDao.getWorkCursor(cursor.getLong(0) - 4000000000000000L);
				if (formCursor != null && formCursor.moveToNext()) {
					holder.titleTextView.setTextColor(Color.BLACK);
					// Column 14 gates the completed/overdue coloring: when it is null or not
					// "true", the title stays black. Overdue means the end time string in column
					// 13 parsed and is already past; a string that fails to parse never turns the
					// title red.
					if (!formCursor.isNull(14) && Boolean.parseBoolean(formCursor.getString(14))) {
						if (workStatusStore.isCompleted(formCursor.getLong(0))) {
							holder.titleTextView.setTextColor(
									CustomerHistoriesActivity.this.getResources().getColor(R.color.completed_color));
						} else {
							Date currentTime = new Date();
							Date completeTime = DateUtils2.parseDate(formCursor.getString(13));
							if (completeTime != null && currentTime.after(completeTime)) {
								holder.titleTextView.setTextColor(Color.RED);
							}
						}
					}

					// Column 15 is a priority id whose display text comes from FieldValueSpecDao.
					// An id of 0 hides the label.
					Long priorityId = formCursor.getLong(15);
					if (priorityId == null || priorityId == 0) {
						holder.priorityTextView.setVisibility(View.GONE);
					} else {
						holder.priorityTextView.setVisibility(View.VISIBLE);
						String fieldValueSpecDate = FieldValueSpecDao.getInstance(getApplicationContext())
								.getValue(priorityId);
						holder.priorityTextView.setText(fieldValueSpecDate);
					}

					Boolean isPriorityVisible = formCursor.isNull(16) ? true
							: Boolean.parseBoolean(formCursor.getString(16));

					if (!isPriorityVisible) {
						holder.priorityTextView.setVisibility(View.GONE);
					} else {
						holder.priorityTextView.setVisibility(priorityId == 0 ? View.GONE : View.VISIBLE);
					}

					if (settingsStore.getBoolean("showJobAddresses", true)) {
						String details = "";

						// Contact details come from the customer id in column 17. With no customer
						// id the contact line is hidden.
						if (!formCursor.isNull(17)) {
							Customer customer = customerRepository.getCustomerById(formCursor.getLong(17));
							if (customer != null) {
								details = customer.getPrimaryContactName();
								holder.contactNameTextView.setText(details);

								boolean contactVisible = AppUtils.hasText(details);
								holder.contactNameTextView.setVisibility(contactVisible ? View.VISIBLE : View.GONE);
							}
						} else {
							holder.contactNameTextView.setVisibility(View.GONE);
						}

						// Column 19 fills the phone line and its tap link. An empty value hides
						// the line.
						String companyName = formCursor.getString(19);
						holder.phoneNumberTextView.setText(companyName);
						AppUtils.linkPhoneNumber(CustomerHistoriesActivity.this, holder.phoneNumberTextView, companyName);

						boolean phoneVisible = AppUtils.hasText(formCursor.getString(19));
						holder.phoneNumberTextView.setVisibility(phoneVisible ? View.VISIBLE : View.GONE);

						Customer customer;
						String customerName;
						Boolean isCustomerShow = true;
						Boolean isAdress1Show = true;
						Boolean isAdress2Show = true;
						Boolean isLocalityShow = true;
						Boolean isStateShow = true;
						Boolean isCityShow = true;
						Boolean isCountryShow = true;
						Boolean isPincodeShow = true;
						String locality = "";
						String state = "";
						String country = "";
						String pincode = "";
						boolean isAddressAvailable = false;

						String addressDetailsOfEntity = "";

						// The customer name joins the address only when column 22 is non-null, the
						// customer from column 17 exists, and its show flag in column 18 is not
						// "false". Otherwise customerName stays empty for the address link.
						if (!formCursor.isNull(22)
								&& (customer = customerRepository.getCustomerById(formCursor.getLong(17))) != null) {
							customerName = customer.getName();
							isCustomerShow = formCursor.isNull(18) ? true : Boolean.parseBoolean(formCursor.getString(18));
							if (!TextUtils.isEmpty(customerName) && isCustomerShow) {
								formDetails.add(customerName);
							}
						} else {
							customerName = "";
						}

						// Address parts come in value/flag column pairs: 22/23, 24/25, 26/27,
						// 28/29, 30/31, 32/33 and 34/35. A null flag counts as shown, so a part is
						// dropped only when its value is null or its flag parses to false.
						// Boolean.parseBoolean treats anything but "true" (any case) as false.
						isAdress1Show = formCursor.isNull(23) ? true : Boolean.parseBoolean(formCursor.getString(23));
						if (!formCursor.isNull(22) && isAdress1Show) {
							addressDetailsOfEntity = formCursor.getString(22);
							formDetails.add(addressDetailsOfEntity);
							isAddressAvailable = true;
						}

						isAdress2Show = formCursor.isNull(25) ? true : Boolean.parseBoolean(formCursor.getString(25));
						if (!formCursor.isNull(24) && isAdress2Show) {
							addressDetailsOfEntity = formCursor.getString(24);
							formDetails.add(addressDetailsOfEntity);
							isAddressAvailable = true;
						}

						isLocalityShow = formCursor.isNull(27) ? true : Boolean.parseBoolean(formCursor.getString(27));
						if (!formCursor.isNull(26) && isLocalityShow) {
							locality = formCursor.getString(26);
							formDetails.add(locality);
							isAddressAvailable = true;
						}

						isStateShow = formCursor.isNull(29) ? true : Boolean.parseBoolean(formCursor.getString(29));
						if (!formCursor.isNull(28) && isStateShow) {
							state = formCursor.getString(28);
							formDetails.add(state);
							isAddressAvailable = true;
						}

						isCityShow = formCursor.isNull(31) ? true : Boolean.parseBoolean(formCursor.getString(31));
						if (!formCursor.isNull(30) && isCityShow) {
							country = formCursor.getString(30);
							formDetails.add(country);
							isAddressAvailable = true;
						}

						isCountryShow = formCursor.isNull(33) ? true : Boolean.parseBoolean(formCursor.getString(33));
						if (!formCursor.isNull(32) && isCountryShow) {
							pincode = formCursor.getString(32);
							formDetails.add(pincode);
							isAddressAvailable = true;
						}

						isPincodeShow = formCursor.isNull(35) ? true : Boolean.parseBoolean(formCursor.getString(35));
						if (!formCursor.isNull(34) && isPincodeShow) {
							formLocation = formCursor.getString(34);
							formDetails.add(formLocation);
							isAddressAvailable = true;
						}
						String formAddress = TextUtils.join(", ", formDetails);
						holder.addressTextView.setText(formAddress);
						// Column 36 holds "lat,long". For example, "12.97,77.59" splits into two
						// parts that are parsed as doubles for the map link. Without a comma, the
						// link gets null coordinates. Either way the view is hidden when the joined
						// text is empty.
						String latLongString = formCursor.getString(36);
						if (latLongString != null && latLongString.indexOf(",") != -1) {
							String[] latLongArray = latLongString.split(",");

							if (latLongArray.length == 2 && latLongArray[0] != null && latLongArray[1] != null) {
								double latitude = Double.parseDouble(latLongArray[0]);
								double longitude = Double.parseDouble(latLongArray[1]);
								AppUtils.bindLocationLink(CustomerHistoriesActivity.this, holder.addressTextView, formAddress,
										customerName, latitude, longitude, isAddressAvailable);
							}
						} else {
							String jobAddress = formAddress;
							AppUtils.bindLocationLink(CustomerHistoriesActivity.this, holder.addressTextView, jobAddress,
									customerName, null, null, isAddressAvailable);
						}
						boolean addressVisible = AppUtils.hasText(formAddress);
						holder.addressTextView.setVisibility(addressVisible ? View.VISIBLE : View.GONE);
					} else {
						holder.contactNameTextView.setVisibility(View.GONE);
						holder.phoneNumberTextView.setVisibility(View.GONE);
						holder.addressTextView.setVisibility(View.GONE);
					}
				}
				// Closed whether or not a row was found. The same work is queried again later for
				// the icon and for time visibility.
				if (formCursor != null) {
					formCursor.close();
				}
			} else if (type == 3) {
				// Route plan rows have no contact, phone or address lines. Priority is INVISIBLE
				// rather than GONE, so the row keeps its space.
				if (holder.contactNameTextView != null) {
					holder.contactNameTextView.setVisibility(View.GONE);
				}
				if (holder.phoneNumberTextView != null) {
					holder.phoneNumberTextView.setVisibility(View.GONE);
				}
				if (holder.addressTextView != null) {
					holder.addressTextView.setVisibility(View.GONE);
				}
				if (holder.priorityTextView != null) {
					holder.priorityTextView.setVisibility(View.INVISIBLE);
				}
				// The route id is the row id minus 3·10^15. Status 2 is the only status that gets
				// the completed color.
				RoutePlan2 assignedRoute = routeStore.getRoute(cursor.getLong(0) - 3000000000000000L);
				if (assignedRoute != null && assignedRoute.getStatus() != null && assignedRoute.getStatus() == 2) {
					holder.titleTextView.setTextColor(
							CustomerHistoriesActivity.this.getResources().getColor(R.color.completed_color));
				}
				holder.titleTextView.setText(cursor.getString(2));
			} else if (type == 2) {
				// Form rows hide the same lines and show only the title from column 2.
				if (holder.contactNameTextView != null) {
					holder.contactNameTextView.setVisibility(View.GONE);
				}
				if (holder.phoneNumberTextView != null) {
					holder.phoneNumberTextView.setVisibility(View.GONE);
				}
				if (holder.addressTextView != null) {
					holder.addressTextView.setVisibility(View.GONE);
				}
				if (holder.priorityTextView != null) {
					holder.priorityTextView.setVisibility(View.INVISIBLE);
				}
				holder.titleTextView.setText(cursor.getString(2));

			} else {
				holder.titleTextView.setText(cursor.getString(2));
			}

			// Type icon. Each kind picks a rejected, completed, overdue or normal drawable, with
			// recurring variants when the entry's recurrence id is non-null and not equal to
			// currentDate.
			if (holder.typeImageView.getId() == R.id.typeImageView) {
				if (type == 1) {
					// The checks run in order (rejected, completed, then end time past), so a job
					// that is both rejected and completed shows the rejected icon.
					Job job = jobsDao.getJob(cursor.getLong(0) - 1000000000000000L);
					if (job != null) {
						int imageResource = 0;
						boolean isRecurring = job.getRecurrenceId() == null ? false
								: !AppUtils.areEqual(job.getRecurrenceId(), currentDate);
						if (job.getRejected() != null && job.getRejected() == true) {
							imageResource = isRecurring ? R.drawable.item_recurring_job_rejected : R.drawable.item_job_rejected;
						} else if (job.getCompleted() != null && job.getCompleted() == true) {
							imageResource = isRecurring ? R.drawable.item_recurring_job_completed : R.drawable.item_job_completed;
						} else if (new Date().after(job.getEndTime())) {
							imageResource = isRecurring ? R.drawable.item_recurring_job_overdue : R.drawable.item_job_overdue;
						} else {
							imageResource = isRecurring ? R.drawable.item_job_recurring : R.drawable.job_home;
						}
						holder.typeImageView.setImageResource(imageResource);
					}
				} else if (type == 3) {
					// Routes follow the same order: rejected, then status 2, then an assigned date
					// already past counts as overdue.
					RoutePlan2 assignedRoute = routeStore.getRoute(cursor.getLong(0) - 3000000000000000L);
					int imageResource = 0;
					boolean routePlanIsRecurring = assignedRoute == null || assignedRoute.getRecurrenceId() == null ? false
							: !AppUtils.areEqual(assignedRoute.getRecurrenceId(), currentDate);
					if (assignedRoute != null && assignedRoute.getRejected() != null && assignedRoute.getRejected() == true) {
						imageResource = routePlanIsRecurring ? R.drawable.item_recurring_route_plan_rejected : R.drawable.item_route_plan_rejected;
					} else if (assignedRoute != null && assignedRoute.getStatus() != null && assignedRoute.getStatus() == 2) {
						imageResource = routePlanIsRecurring ? R.drawable.item_recurring_route_plan_completed : R.drawable.item_route_plan_completed;
					} else if (assignedRoute != null && new Date().after(assignedRoute.getAssignedDate())) {
						// today > assignedDate
						imageResource = routePlanIsRecurring ? R.drawable.item_recurring_route_plan_overdue : R.drawable.item_route_plan_overdue;
					} else {
						imageResource = routePlanIsRecurring ? R.drawable.item_route_plan_recurring : R.drawable.route_plans_home;
					}
					holder.typeImageView.setImageResource(imageResource);
				} else if (type == 2) {
					holder.typeImageView.setImageResource(R.drawable.form_home);
				} else if (type == 5) {
					holder.typeImageView.setImageResource(R.drawable.work_spec_home);
				} else if (type == 4) {
					// A work whose column 43 equals 1 shows an invitation icon chosen by column
					// 44: 1 accepted, -1 rejected, anything else pending. Other works check
					// rejected (column 38) first, then recurrence (column 40), completion from
					// workStatusStore, and finally the end time in column 13.
					Cursor formCursor = worksDao.getWorkCursor(cursor.getLong(0) - 4000000000000000L);
					if (formCursor != null && formCursor.moveToNext()) {
						Integer invitationAccepted = formCursor.isNull(43) ? null : formCursor.getInt(43);
						Integer invitationStatus = formCursor.isNull(44) ? null : formCursor.getInt(44);
						if (invitationAccepted != null && invitationAccepted == 1) {
							if (invitationStatus != null && invitationStatus == 1) {
								holder.typeImageView.setImageResource(R.drawable.item_work_invitation_accepted);
							} else if (invitationStatus != null && invitationStatus == -1) {
								holder.typeImageView.setImageResource(R.drawable.item_work_invitation_rejected);
							} else {
								holder.typeImageView.setImageResource(R.drawable.item_work_invitation);
							}
						} else {
							boolean isRejected = formCursor.isNull(38) ? false : Boolean.parseBoolean(formCursor.getString(38));
							Long recurringId = formCursor.isNull(40) ? null : formCursor.getLong(40);
							int imageResource = 0;
							boolean isRecurring = recurringId == null ? false : !AppUtils.areEqual(recurringId, currentDate);
							if (isRejected) {
								imageResource = isRecurring ? R.drawable.item_recurring_work_rejected : R.drawable.item_work_reject;
							} else {
								WorkStatusDto workStatus = workStatusStore.getWorkStatus(formCursor.getLong(0));
								// Completion needs both the completed flag and a completed time. A
								// flag without a time falls through to the overdue check.
								if (workStatus != null && workStatus.getCompleted() != null && workStatus.getCompleted()
										&& workStatus.getCompletedTime() != null) {
									imageResource = isRecurring ? R.drawable.item_recurring_work_completed : R.drawable.item_work_complete;
								} else {
									Date currentTime = new Date();
									Date completeTime = DateUtils2.parseDate(formCursor.getString(13));
									if (completeTime != null && currentTime.after(completeTime)) {
										imageResource = isRecurring ? R.drawable.item_recurring_work_overdue : R.drawable.item_work_overdue;
									} else {
										imageResource = isRecurring ? R.drawable.item_work_recurring : R.drawable.item_work;
									}
								}
							}
							holder.typeImageView.setImageResource(imageResource);
						}
					}
					if (formCursor != null) {
						formCursor.close();
					}
				} else if (holder.nextImageView.getId() == R.id.nextImageView) {
					if (type == 1 || type == 3 || type == 2 || type == 4 || type == 5) {
						holder.nextImageView.setVisibility(View.VISIBLE);
					} else {
						holder.nextImageView.setVisibility(View.GONE);
					}
				}
			}
			// The date header appears only on the first row of each start date. A row dated today
			// reads "Today, " followed by the formatted date. If the date cannot be parsed, the
			// header is shown with empty text.
			if (isSameDateAsPrevious(cursor)) {
				holder.dateTextView.setVisibility(View.GONE);
			} else {
				String startDateString = cursor.getString(cursorTypeIndex + 4);
				Date startDate = DateUtils2.parseDate(startDateString);

				StringBuffer stringBuffer = new StringBuffer();
				if (startDate != null && DateUtils.isToday(startDate.getTime())) {
					stringBuffer.append("Today, ");
				}
				if (startDate != null) {
					stringBuffer.append(new StringBuffer(dateFormat.format(startDate)));
				}

				holder.dateTextView.setText(stringBuffer.toString());
				holder.dateTextView.setVisibility(View.VISIBLE);
			}
			// Columns 5 and 6 hold start and end. When both fall on the same day only the times
			// are shown, such as "10:00 - 11:30"; otherwise both ends use the date-time format.
			String startDateString = cursor.getString(cursorTypeIndex + 4);
			start = DateUtils2.parseDate(startDateString);
			String dateString = cursor.getString(cursorTypeIndex + 5);
			end = DateUtils2.parseDate(dateString);
			holder.timeTextView.setVisibility(View.VISIBLE);
			if (type == 1) {
				if (start != null && end != null) {
					boolean sameDate = AppUtils.isSameDay(start, end);

					if (sameDate) {
						holder.timeTextView.setText(timeFormat.format(start) + " - " + timeFormat.format(end));
					} else {
						holder.timeTextView.setText(dateTimeFormat.format(start) + " - " + dateTimeFormat.format(end));
					}
				}
			} else if (type == 4 || type == 5) {
				Date workStartDate = DateUtils2.parseDate(cursor.getString(cursorTypeIndex + 4));
				Date workEndDate = DateUtils2.parseDate(cursor.getString(cursorTypeIndex + 5));
				if (workStartDate != null && workEndDate != null) {
					boolean sameDate = AppUtils.isSameDay(workStartDate, workEndDate);

					if (sameDate) {
						holder.timeTextView.setText(timeFormat.format(workStartDate) + " - " + timeFormat.format(workEndDate));
					} else {
						holder.timeTextView.setText(dateTimeFormat.format(workStartDate) + " - " + dateTimeFormat.format(workEndDate));
					}
				}
				// Type 5 rows always show their time. Work rows hide it when column 14 of their
				// work record is not "true", with null counting as shown.
				if (type == 5) {
					holder.timeTextView.setVisibility(View.VISIBLE);
				} else {
					Cursor workCursor = worksDao.getWorkCursor(cursor.getLong(0) - 4000000000000000L);
					if (workCursor != null && workCursor.moveToNext()) {
						Boolean isTimeVisible = workCursor.isNull(14) ? true : Boolean.parseBoolean(workCursor.getString(14));
						if (isTimeVisible) {
							holder.timeTextView.setVisibility(View.VISIBLE);
						} else {
							holder.timeTextView.setVisibility(View.GONE);
						}
					}
					if (workCursor != null) {
						workCursor.close();
					}
				}
			} else if (type == 3) {
				// Route rows show a date-only range built from columns 5 and 6.
				holder.timeTextView.setText(dateFormat.format(start) + " - " + dateFormat.format(end));
			} else if (type == 2) {
				// Form rows show the timestamp from column 3 in the full date-time format, not the
				// start/end range.
				Date formStartDate = DateUtils2.parseDate(cursor.getString(3));
				holder.timeTextView.setText(formDateFormat.format(formStartDate));
			} else {
				// Any other type shows column 3 as stored text, and skips setting it when the text
				// is empty.
				String timeRemoved = cursor.getString(3);
				if (!TextUtils.isEmpty(timeRemoved)) {
					holder.timeTextView.setText(timeRemoved);
				}
			}
			// Only jobs and forms show column 4 as the extra info line; every other type hides it.
			if (type == 1 || type == 2) {
				holder.extraInfoTextView.setText(cursor.getString(4));
				holder.extraInfoTextView.setVisibility(View.VISIBLE);
			} else if (type == 3) {
				if (holder.contactNameTextView != null) {
					holder.contactNameTextView.setVisibility(View.GONE);
				}
				if (holder.phoneNumberTextView != null) {
					holder.phoneNumberTextView.setVisibility(View.GONE);
				}
				if (holder.addressTextView != null) {
					holder.addressTextView.setVisibility(View.GONE);
				}
				if (holder.priorityTextView != null) {
					holder.priorityTextView.setVisibility(View.GONE);
				}
				holder.extraInfoTextView.setVisibility(View.GONE);
			} else {
				holder.extraInfoTextView.setVisibility(View.GONE);
			}

			// Sync badge. A pending local change outranks the server flag. Jobs and works count
			// their pending history entries, and a form counts 1 when it is still a draft. With a
			// count of 0, column 7 equal to "true" shows the sync-pending icon; otherwise the
			// badge is hidden.
			int pendingHistoryCount;
			if (type == 1) {
				Job entryJob = jobsDao.getJob(cursor.getLong(0) - 1000000000000000L);
				if (entryJob != null) {
					pendingHistoryCount = JobHistoryDao.getInstance(getApplicationContext()).getPendingCount(entryJob.getId());
				} else {
					pendingHistoryCount = 0;
				}
			} else if (type == 4) {
				Work work = worksDao.getWork(cursor.getLong(0) - 4000000000000000L);
				if (work != null) {
					pendingHistoryCount = WorkStatusHistoryDao.getInstance(getApplicationContext()).getPendingCount(work.getId());
				} else {
					pendingHistoryCount = 0;
				}
			} else if (type == 2) {
				Form formDraft = formRepository.getForm(cursor.getLong(0) - 2000000000000000L);
				if (formDraft != null && formDraft.getDraft() != null && formDraft.getDraft()) {
					pendingHistoryCount = 1;
				} else {
					pendingHistoryCount = 0;
				}
			} else {
				pendingHistoryCount = 0;
			}
			if (pendingHistoryCount > 0) {
				holder.syncImageView.setImageResource(R.drawable.ic_draft);
				holder.syncImageView.setVisibility(View.VISIBLE);
			} else if ("true".equals(cursor.getString(7))) {
				holder.syncImageView.setImageResource(R.drawable.ic_sync_pending);
				holder.syncImageView.setVisibility(View.VISIBLE);
			} else {
				holder.syncImageView.setVisibility(View.GONE);
			}

			// The click handler decodes the captured id range again. Ranges are exclusive at both
			// ends, so an id exactly on a boundary, such as 2000000000000000, opens nothing.
			final long id = cursor.getLong(0);
			holder.parentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (id > 1000000000000000L && id < 2000000000000000L) {
						Intent jobIntent = new Intent(CustomerHistoriesActivity.this, JobActivity.class);
						jobIntent.putExtra("_id", id - 1000000000000000L);
						startActivity(jobIntent);
					} else if (id > 3000000000000000L && id < 4000000000000000L) {
						Intent routePlanIntent = new Intent(CustomerHistoriesActivity.this, RoutePlanDetailActivity.class);
						routePlanIntent.putExtra("_id", id - 3000000000000000L);
						startActivity(routePlanIntent);
					} else if (id > 4000000000000000L && id < 5000000000000000L) {
						long workId = id - 4000000000000000L;
						Long workSpecId = worksDao.getWorkSpecId(workId);
						Intent workIntent = new Intent(CustomerHistoriesActivity.this, WorkActivity.class);
						workIntent.putExtra("editMode", false);
						workIntent.putExtra("workSpecId", workSpecId);
						workIntent.putExtra("_id", workId);
						startActivity(workIntent);
					} else if (id > 2000000000000000L && id < 3000000000000000L) {
						long localFormId = id - 2000000000000000L;
						Intent formIntent;

						Long formSpecId = formRepository.getFormSpecId(localFormId);
						if (formSpecId != null && formSpecId != 0) {
							// local id
							if (settingsStore.isAdvancedFormsEnabled()) {
								if (formRepository.getForm(localFormId).isDraft()) {
									formIntent = AdvancedFormActivity.createFillActivityIntentByLocalForm(CustomerHistoriesActivity.this, localFormId,
											localCustomerId);
								} else {
									formIntent = AdvancedFormActivity.createLinkedFormIntent(CustomerHistoriesActivity.this, localFormId,
											FormController.ViewMode.VIEW, FormController.FormAction.OPEN_CUSTOMER_HISTORY_FORM,
											localCustomerId, true);
								}

							} else {
								formIntent = new Intent(CustomerHistoriesActivity.this, FormActivity.class);
								formIntent.setAction("action_customer_history");
								formIntent.putExtra("_id", localFormId);
								formIntent.putExtra("form_spec_id", formSpecId);
							}
						} else {
							// search using remote id
							if (settingsStore.isAdvancedFormsEnabled()) {
								formIntent = FetchFormActivity.createIntent(CustomerHistoriesActivity.this,
										formRepository.getRemoteFormId(localFormId));
							} else {
								formIntent = new Intent(CustomerHistoriesActivity.this, FormActivity.class);
								formIntent.putExtra("remote_id", formRepository.getRemoteFormId(localFormId));
								formIntent.setAction("action_search_by_remote_form_id");
							}
						}
						startActivity(formIntent);
					} else if (id > 5000000000000000L) {
						long remoteWorkId = id - 5000000000000000L;
						Long localId = worksDao.getLocalWorkId(remoteWorkId);
						// search using local work id

						if (localId != null) {
							Long workSpecId = worksDao.getWorkSpecId(localId);
							Intent workIntent = new Intent(CustomerHistoriesActivity.this, WorkActivity.class);
							workIntent.putExtra("editMode", false);
							workIntent.putExtra("workSpecId", workSpecId);
							workIntent.putExtra("_id", localId);
							startActivity(workIntent);
						} else {
							// search using remote id
							Intent workIntent = new Intent(CustomerHistoriesActivity.this, WorkActivity.class);
							workIntent.putExtra("remote_id", remoteWorkId);
							workIntent.setAction("action_search_by_remote_work_id");
							startActivity(workIntent);
						}
					}
				}
			});

		}
	}

	/**
	 * Shows the loading text until onLoadFinished replaces it. The query uses the CustomerHistories URI and
	 * projection, with the local customer id passed as a string in the third argument, so customer
	 * 15 gives "15".
	 */
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		emptyTextView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));

		return new androidx.loader.content.CursorLoader(getApplicationContext(), EffortProvider.CustomerHistories.CONTENT_URI,
				EffortProvider.CustomerHistories.PROJECTION, localCustomerId + "", null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customer_history, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Starts another cleanup pass after the screen is torn down, using the same stores as the
		// pass started in onCreate.
		new HistoryCleanupTask().execute("None");
	}

	/**
	 * Shows the spinner and disables the button, so this button cannot start a second fetch before
	 * the task's onPostExecute enables it again.
	 */
	public void onLoadMoreButtonClick(View v) {
		progressBar.setVisibility(View.VISIBLE);
		loadMoreButton.setEnabled(false);
		new CustomerHistoryFetchTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem mi) {
		// The action bar's home item behaves like the Back key; the call still falls through to
		// the superclass.
		if (mi.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(mi);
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
		EffortApplication.activityResumed(this);
		EffortApplication.activityResumed();
		AppUtils.checkLocationSettings(activityContext);
		AppUtils.checkAutoTimeSettings(activityContext);
		AppUtils.showPendingAlerts(this);
		// forceLoad is set only when a cleanup pass finishes, so the first resume after launch
		// skips this block. Later resumes refresh jobs, forms, routes and works before rerunning
		// the query.
		if (forceLoad) {
			jobsDao.updateTreeDirty();
			formRepository.refreshForms();
			assignedRouteStore.refreshRoutes();
			worksDao.updateTreeDirty();
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * Fetches more of this customer's history from the server and saves it under the local
	 * customer id. onPostExecute reloads the list, stops the spinner and re-enables the button
	 * whatever the outcome.
	 */
	private class CustomerHistoryFetchTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... params) {
			settingsStore = SettingsStore.getInstance(getApplicationContext());
			String response = "";
			String history_response = "";
			// The path is service/customerHistory/<employeeId>/<customerRemoteId>, followed by the
			// common parameters added by Utils.
			Uri.Builder uri = Uri.parse(getString(R.string.server_base_url)).buildUpon()
					.appendEncodedPath("service/customerHistory/" + settingsStore.getString("employeeId") + "/"
							+ customerRemoteId);
			AppUtils.appendCommonParams(getApplicationContext(), uri, true);
			// The last stored remote id for each type (1 visit, 2 form, 3 route, 4 work) is sent
			// as empVisitId, formId, assignRouteId and workId. A type with no stored id adds no
			// parameter.
			Long lastEmployeeVisitId = customerHistoryDao.getLastRemoteId(1);
			Long lastFormId = customerHistoryDao.getLastRemoteId(2);
			Long lastAssignRouteId = customerHistoryDao.getLastRemoteId(3);
			Long lastWorkId = customerHistoryDao.getLastRemoteId(4);
			if (lastFormId != null) {
				uri.appendQueryParameter("formId", lastFormId + "");
			}
			if (lastWorkId != null) {
				uri.appendQueryParameter("workId", lastWorkId + "");
			}
			if (lastAssignRouteId != null) {
				uri.appendQueryParameter("assignRouteId", lastAssignRouteId + "");
			}
			if (lastEmployeeVisitId != null) {
				uri.appendQueryParameter("empVisitId", lastEmployeeVisitId + "");
			}
			String historyUrl = uri.build().toString();

			try {

				historyUrl = AppUtils.prepareUrl(historyUrl, history_response);
				okhttp3.OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
				okhttp3.Request.Builder httpGETBuilder = new okhttp3.Request.Builder();
				httpGETBuilder.url(historyUrl);
				response = client.newCall(httpGETBuilder.build()).execute().body().string();
				// A JSON object response is reported as unexpected and nothing is saved. An array
				// is always saved, even when empty, after a toast saying there is nothing more.
				JSONTokener jsonTokener = new JSONTokener(response);
				Object value = jsonTokener.nextValue();
				if (value instanceof JSONObject) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.",
									Toast.LENGTH_LONG).show();
						}
					});
					return null;
				} else if (value instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) value;
					if (jsonArray.length() <= 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "There are no more histories on the cloud.",
										Toast.LENGTH_LONG).show();
							}
						});
					}
					Utils.saveCustomerHistories(jsonArray, getApplicationContext(), localCustomerId);
				}
			} catch (MalformedURLException mue) {

			} catch (IOException ioe) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Fetch failed due to network error.",
								Toast.LENGTH_LONG).show();
					}
				});
			} catch (JSONException je) {

			} catch (ParseException pe) {

			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground returns, including after failures, so the
		 * spinner always hides and the button is enabled again.
		 */
		@Override
		protected void onPostExecute(Long nowSynced) {
			super.onPostExecute(nowSynced);
			// refresh the list view
			getSupportLoaderManager().restartLoader(0, null, CustomerHistoriesActivity.this);
			progressBar.setVisibility(View.GONE);
			loadMoreButton.setEnabled(true);
		}
	}

	/**
	 * Deletes old, completed or synced forms, jobs, routes, works and customer histories, adding
	 * up the counts each call returns. onPostExecute then enables refresh and starts the query.
	 */
	private class HistoryCleanupTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... params) {
			Long totalRecordsInserted = Long.valueOf(0);
			totalRecordsInserted += formRepository.deleteOldForms();
			totalRecordsInserted += formRepository.deleteSyncedForms();
			totalRecordsInserted += jobsDao.deleteOldJobs();
			totalRecordsInserted += jobsDao.deleteCachedJobs();
			totalRecordsInserted += assignedRouteStore.deleteOldRoutes();
			totalRecordsInserted += assignedRouteStore.deleteExpiredRoutes("Deleting old assigned routes at client side");
			totalRecordsInserted += worksDao.deleteCachedUnreadWorks(null, null);
			totalRecordsInserted += worksDao.cleanUpWorks("Old works clean up", null);
			totalRecordsInserted += customerHistoryDao.deleteOldHistories();
			return totalRecordsInserted;
		}

		@Override
		protected void onPostExecute(Long nowSynced) {
			super.onPostExecute(nowSynced);
			// From now on onResume refreshes the stores. The first query is started here through
			// getSupportLoaderManager().initLoader with id 0 and this activity as callback.
			forceLoad = true;
			getSupportLoaderManager().initLoader(0, null, CustomerHistoriesActivity.this);
		}
	}

}
