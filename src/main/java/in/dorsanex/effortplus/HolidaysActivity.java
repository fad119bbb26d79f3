/*
 * Lists the holidays of one calendar year, with menu arrows to step to the previous or next year.
 * The year starts as the current one or is restored from saved state, and it is shown as the
 * toolbar and drawer subtitle. onCreateLoader uses it to select holidays that start on or after
 * January 1 of that year and end before January 1 of the next, ordered by start time. Every year
 * change, reload and resume restarts the loader, and the load callback switches between the list
 * and an empty-state message. An optional "title" extra renames both the screen and that message.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.HolidayAdapter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import java.util.Calendar;

public class HolidaysActivity extends BaseActivity implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, Reloadable {

	private HolidayAdapter adapter;
	RecyclerView holidaysRecyclerView;
	/**
	 * Year on display; saved under "year" in onSaveInstanceState and restored in onCreate, so
	 * navigation survives recreation.
	 */
	private int year;
	/**
	 * Empty-state text; it is built from the title extra when one is passed.
	 */
	private String emptyMessage;
	private TextView emptyView;
	private Toolbar toolbar;
	private ProgressBar progressBar;
	private DrawerFragment drawerFragment;
	Context context;

	/**
	 * Shows the selected year as subtitle of the toolbar and the drawer
	 */
	private void updateYearTitle() {
		ActionBar toolBarActionBar = getSupportActionBar();
		toolBarActionBar.setSubtitle(year + "");
		if (drawerFragment != null) {
			drawerFragment.setSubtitle(year + "");
		}
	}

	@Override
	public void reload() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		adapter.swapCursor(null);

	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader,
			Cursor cursor) {
		// The empty text is reset here because onCreateLoader replaced it with the loading
		// message.
		emptyView.setText(emptyMessage);
		// A null or zero-row cursor shows the empty view and hides the list; otherwise the
		// reverse.
		if (cursor != null && cursor.getCount() > 0) {
			emptyView.setVisibility(View.GONE);
			holidaysRecyclerView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			holidaysRecyclerView.setVisibility(View.GONE);
		}
		adapter.swapCursor(cursor);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerFragment.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_holidays);
		context = this;

		toolbar = findViewById(R.id.toolbar);
		progressBar = findViewById(R.id.progress_spinner);
		progressBar.setVisibility(View.GONE);
		emptyMessage = getResources().getString(R.string.no_holidays);
		String title = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			title = "Holidays";
		} else {
			// Example: a title of "Leaves" gives the empty message "No Leaves".
			emptyMessage = "No " + title;
		}
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(title);
		}
		EffortApplication.setCurrentActivity(null);
		AppUtils.refreshAppState(getApplicationContext());
		// First launch uses the current year; recreation keeps whatever year the user had moved
		// to.
		if (savedInstanceState == null) {
			year = Calendar.getInstance().get(Calendar.YEAR);
		} else {
			year = savedInstanceState.getInt("year");
		}
		HolidaysFragment fragment = (HolidaysFragment) getSupportFragmentManager()
				.findFragmentById(R.id.holidaysFragment);

		ActionBar actionBar = getSupportActionBar();
		AppUtils.styleActionBar(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		emptyView = findViewById(android.R.id.empty);
		emptyView.setText(emptyMessage);
		// Set the adapter
		holidaysRecyclerView = findViewById(R.id.holidaysRecyclerView);
		holidaysRecyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		holidaysRecyclerView.setLayoutManager(layoutManager);
		adapter = new HolidayAdapter(context, null);
		holidaysRecyclerView.setAdapter(adapter);
		// year and emptyView must already be assigned here, because onCreateLoader reads both.
		getSupportLoaderManager().initLoader(0, null, this);

		drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.drawerFragment);
		drawerFragment.configure(26, title, null,
				this);
		updateYearTitle();
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		emptyView.setText(getResources().getString(
				R.string.empty_view_text_before_loading_content));
		// Cleared calendars carry only year, month and day, so both bounds fall at midnight. For
		// year Y, the lower bound is January 1 of Y (inclusive) and the upper bound is January 1
		// of Y+1 (exclusive).
		Calendar firstDayOfYearCal = Calendar.getInstance();
		firstDayOfYearCal.clear();
		firstDayOfYearCal.set(Calendar.YEAR, year);
		firstDayOfYearCal.set(Calendar.MONTH, 0);
		firstDayOfYearCal.set(Calendar.DATE, 1);
		String firstDayOfYearStr = DateUtils2.formatDate(firstDayOfYearCal.getTime());
		Calendar lastDayOfYearCal = Calendar.getInstance();
		lastDayOfYearCal.clear();
		lastDayOfYearCal.set(Calendar.YEAR, year + 1);
		lastDayOfYearCal.set(Calendar.MONTH, 0);
		lastDayOfYearCal.set(Calendar.DATE, 1);

		String lastDayOfYearStr = DateUtils2.formatDate(lastDayOfYearCal.getTime());

		return new androidx.loader.content.CursorLoader(
				getApplicationContext(),
				EffortProvider.Holidays.CONTENT_URI,
				EffortProvider.Holidays.ALL_COLUMNS,
				"start_time >= ? AND end_time < ?",
				new String[] { firstDayOfYearStr, lastDayOfYearStr },
				"start_time");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.holidays, menu);
		// The year arrows are hidden while the drawer is open.
		menu.findItem(R.id.prevYear).setVisible(
				!drawerFragment.isDrawerOpen());
		menu.findItem(R.id.nextYear).setVisible(
				!drawerFragment.isDrawerOpen());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer gets the first chance at the item, and anything it handles stops here.
		if (drawerFragment.onOptionsItemSelected(item)) return true;
		if (item.getItemId() == android.R.id.home) {
			finish();

		} else if (item.getItemId() == R.id.prevYear) {
			// Each arrow changes the year, updates the subtitle, and only then restarts the
			// loader, so the query sees the new year.
			year--;
			updateYearTitle();
			getSupportLoaderManager().restartLoader(0, null, this);
		} else if (item.getItemId() == R.id.nextYear) {
			year++;
			updateYearTitle();
			getSupportLoaderManager().restartLoader(0, null, this);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.clearCurrentActivity(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerFragment.syncDrawerState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.applyActivityState(this);
		AppUtils.checkSessionState(context);
		EffortApplication.resumeAppState();
		// The query reruns on every resume, so holidays changed while the screen was hidden
		// appear.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("year", year);
	}
}
