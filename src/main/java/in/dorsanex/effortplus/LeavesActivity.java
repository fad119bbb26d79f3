/*
 * Shows leave records in two tabs, one for other employees' leaves (page 0) and one for the user's
 * own leaves (page 1), each filled by a CursorLoader over the leave content URI. Every reload goes
 * through restartLoader with the tab's loader id. onCreateLoader builds an SQL selection from the
 * stored employeeId, the shared statusFilter and the isLeavesAscending setting. onLoadFinished
 * hands the cursor to the matching fragment, then starts a background task that counts the same
 * tab's leaves by status. bindMetrics shows those counts as labels and percentage bars whose
 * clicks change statusFilter and reload the list. The static applyingLeave and leaveSubmitted
 * flags let onResume switch to the own-leaves tab after a visit to LeaveActivity.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class LeavesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, Reloadable, Refreshable {

    /**
     * Holds the two LeavesFragment pages; their index is also the tab position used by
     * getSelectedFragment, onLoadFinished and onResume.
     */
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private DrawerFragment drawerFragment;
    private SettingsStore preferences;

    private LinearLayout metricsLayout;
    private TextView allCountView;
    private TextView pendingCountView;
    private TextView approvedCountView;
    private TextView rejectedCountView;
    private ProgressBar allProgress;
    private ProgressBar pendingProgress;
    private ProgressBar approvedProgress;
    private ProgressBar rejectedProgress;
    /**
     * The most recent counting task, kept so the next load can cancel it before it binds counts
     * that are out of date.
     */
    private LeavesMetricsTask metricsTask;
    /**
     * Status restriction applied to the list query only, never to the counts; onCreateLoader
     * resets it to ALL whenever the own-leaves loader is created.
     */
    private EffortProvider.ColumnIds.LeaveStatus statusFilter = EffortProvider.ColumnIds.LeaveStatus.ALL;
    private MenuItem ascendingItem;
    private MenuItem descendingItem;
    /**
     * Loader ids: own leaves use 1, and allLoaderId is never assigned, so it stays 0, the same id
     * refresh() restarts.
     */
    private static int myLeavesLoaderId = 1;
    private static int allLoaderId;
    /**
     * Set only when launched with the fromDashboard extra; the first onLoadFinished consumes it to
     * select initialTab once.
     */
    private boolean openedFromDashboard;
    /**
     * Checked together with applyingLeave in onResume and cleared there after switching to the
     * own-leaves tab.
     */
    public static boolean leaveSubmitted;
    String title = "";
    String myLeavesTitle = "";
    /**
     * 0 for the other employees' tab and 1 for own leaves; onLoadFinished uses it to decide
     * whether the metrics block is visible.
     */
    private int initialTab = 0;
    private LinearLayout allLayout;
    private LinearLayout pendingLayout;
    private LinearLayout approvedLayout;
    private LinearLayout rejectedLayout;
    EmployeeDao employees;
    /**
     * Set when the apply menu item opens LeaveActivity, so onResume knows the return comes from
     * that form.
     */
    public static boolean applyingLeave;
    /**
     * While true, each bindMetrics greys the "all" row; choosing a status bar clears it, and
     * nothing in this class sets it back.
     */
    private boolean defaultHighlight = true;
    Context context;
    /**
     * Counts from the last metrics result; totalCount is the denominator for every percentage bar.
     */
    private int totalCount, pendingCount, approvedCount, rejectedCount;
    /**
     * Lets bindMetrics hide the metrics layout only on the change from shown to hidden.
     */
    private boolean metricsShown = true;
    private LinearLayout metricsContainer;
    private String selection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaves);

        EffortApplication.prepareScreen(null);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        if (tb != null) {
            setSupportActionBar(tb);
        }

        context = this;

        preferences = SettingsStore.getInstance(getApplicationContext());
        employees = EmployeeDao.getInstance(getApplicationContext());

        final ActionBar ab = getSupportActionBar();
        AppUtils.prepareActionBar(ab);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);

        title = getString(R.string.leaves);
        myLeavesTitle = getString(R.string.my_leaves);

        // A non-empty "title" extra replaces both labels. For example, "Holidays" gives the tabs
        // "Holidays" and "My Holidays" and the empty text "No Holidays". Any exception while
        // reading the extra is swallowed, and the resource strings remain.
        try {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
                title = getIntent().getStringExtra("title");
                myLeavesTitle = "My " + title;
            }
        } catch (Exception e) {
        }

        // On a dashboard launch the tab from "TAB" (default 0) is only recorded here; selecting it
        // waits until the first load finishes.
        if (getIntent().hasExtra("fromDashboard") && getIntent().getExtras().getBoolean("fromDashboard")) {
            openedFromDashboard = true;
            initialTab = getIntent().getExtras().getInt("TAB", 0);
        }

        ab.setTitle(title);
        drawerFragment
                .configure(24, title, null, this);

        metricsContainer = (LinearLayout) findViewById(R.id.leavesMetricsLayout);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            // Page order matters: index 0 is newInstance(false) for others' leaves and index 1 is
            // newInstance(true) for own leaves. onLoadFinished, getSelectedFragment and onResume's
            // getTabAt(1) assume this order.
            pagerAdapter = new TabPagerAdapter(
                    getSupportFragmentManager());

            pagerAdapter.addFragment(
                    LeavesFragment.newInstance(false,
                            "No " + title), title);

            pagerAdapter.addFragment(
                    LeavesFragment.newInstance(true,
                            "No " + title), myLeavesTitle);

            viewPager.setAdapter(pagerAdapter);
        }

        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Tabs are recognised by comparing their label, ignoring case, with title and
        // myLeavesTitle. A label matching neither runs no branch, so no loader restarts. Counts
        // are shown only on the first tab.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getText().toString().equalsIgnoreCase(title)) {
                    initialTab = 0;
                    getSupportLoaderManager().restartLoader(allLoaderId, null, LeavesActivity.this);
                    metricsContainer.setVisibility(View.VISIBLE);
                } else if (tab.getText().toString().equalsIgnoreCase(myLeavesTitle)) {
                    initialTab = 1;
                    getSupportLoaderManager().restartLoader(myLeavesLoaderId, null, LeavesActivity.this);
                    metricsContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.leaves, menu);

        // Apply is visible only when "addLeave" (default true) is set and the drawer is closed;
        // restricted mode then hides it regardless.
        boolean leavesAdd = preferences.getBoolean("addLeave", true);

        menu.findItem(R.id.applyForLeave).setVisible(
                !drawerFragment.isDrawerOpen() && leavesAdd);

        if (AppUtils.isRestrictedMode(getApplicationContext())) {
            menu.findItem(R.id.applyForLeave).setVisible(false);
        }

        // Cached because onOptionsItemSelected sets their checked state on every selection.
        ascendingItem = menu.findItem(R.id.sortByAscending);
        descendingItem = menu.findItem(R.id.sortByDescending);

        ascendingItem.setCheckable(true);
        descendingItem.setCheckable(true);

        // The checked state here comes from "isLeavesAscending" (default true), which the loader
        // reads, and the same value is written back. Opening the menu therefore also reloads the
        // list with that order.
        if (preferences.getBoolean("isLeavesAscending", true)) {
            ascendingItem.setChecked(true);
            descendingItem.setChecked(false);
            preferences.setSetting("isLeavesAscending", "true");
            reloadSelectedLeaves();

        } else {
            ascendingItem.setChecked(false);
            descendingItem.setChecked(true);
            preferences.setSetting("isLeavesAscending", "false");
            reloadSelectedLeaves();

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        // Check marks are re-synced from the stored order before dispatch, so this runs for every
        // item, home included.
        if (preferences.getBoolean("isLeavesAscending", true)) {
            ascendingItem.setChecked(true);
            descendingItem.setChecked(false);
        } else {
            descendingItem.setChecked(true);
            ascendingItem.setChecked(false);
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == R.id.viewLeaveQuota) {
            AppUtils.logEvent("menuActionClick", "viewLeave",
                    "From leaves", this.getClass().getSimpleName());
            // "employeeUnderId" is a comma-separated list. With more than one entry, e.g. "12,15"
            // splitting into 2, the user first picks an employee from a list. Otherwise the quota
            // screen opens for the stored employeeId, or 0 when it is unset.
            String employeeUnderIds = preferences.getString("employeeUnderId");

            if (!TextUtils.isEmpty(employeeUnderIds)
                    && employeeUnderIds.split(",").length > 1) {
                Intent intent = new Intent(this, EmployeesActivity.class);
                intent.setAction("show_leave_quota");
                startActivity(intent);
                return true;
            }

            final long employeeId = preferences.getLongOr("employeeId", 0);
            Intent intent = new Intent(getApplicationContext(),
                    LeaveTypesActivity.class);
            intent.putExtra("empName",
                    employees.getFullNameByEmpId(employeeId));
            intent.putExtra("localEmployeeId", employeeId);
            startActivity(intent);

        } else if (item.getItemId() == R.id.applyForLeave) {
            AppUtils.logEvent("menuActionClick", "addLeave", "From leaves",
                    this.getClass().getSimpleName());
            // An _id of 0 is passed for a new leave; applyingLeave lets onResume react to
            // leaveSubmitted on return.
            Intent leaveIntent = new Intent(this, LeaveActivity.class);
            leaveIntent.putExtra("_id", 0L);
            applyingLeave = true;
            startActivity(leaveIntent);

        } else if (item.getItemId() == R.id.sortByAscending) {
            ascendingItem.setChecked(true);
            descendingItem.setChecked(false);
            preferences.setSetting("isLeavesAscending", "true");
            reloadSelectedLeaves();

        } else if (item.getItemId() == R.id.sortByDescending) {
            ascendingItem.setChecked(false);
            descendingItem.setChecked(true);
            preferences.setSetting("isLeavesAscending", "false");
            reloadSelectedLeaves();
        }

		// Only the drawer case and the multi-employee quota case return early; every other branch
		// still reaches the superclass handler.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Whole-number percentage, truncated. For example, 3 of 8 gives 300 / 8 = 37. A total of 0 or
     * less gives 0, so an empty tab shows empty bars instead of dividing by zero.
     */
    private int percentOf(int d1, int d2) {
        int result = 0;

        if (d2 > 0) {
            result = d1 * 100 / d2;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncDrawerState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.handleActivityResume(this);

        EffortApplication.activityResumed();
        AppUtils.refreshOnResume(context);
        AppUtils.checkOnResume(getApplicationContext());
        // The selected tab is re-queried on every resume.
        reloadSelectedLeaves();

        // Both flags must be set; selecting tab 1 fires the tab listener, which restarts the
        // own-leaves loader. Clearing the flags keeps this to a single switch.
        if (applyingLeave && leaveSubmitted) {
            tabLayout.getTabAt(1).select();
            leaveSubmitted = false;
            applyingLeave = false;
        }
    }

    /**
     * Opens LeaveTypesActivity with no extras, unlike the menu path, which passes empName and
     * localEmployeeId.
     */
    public void onShowLeaveQuotaButtonClick(View view) {
        Intent intent = new Intent(getApplicationContext(),
                LeaveTypesActivity.class);
        startActivity(intent);
    }

    /**
     * The loader is chosen from the selected fragment's "myleaves" argument, and a missing value
     * means the other employees' loader. It needs pagerAdapter and tabLayout, so it only works
     * after onCreate.
     */
    private void reloadSelectedLeaves() {
        LeavesFragment selectedLeaves = getSelectedFragment();
        int id = allLoaderId;

        if (selectedLeaves.getArguments().getBoolean("myleaves", false)) {
            id = myLeavesLoaderId;
        }

        getSupportLoaderManager().restartLoader(id, null, this);
    }

    /**
     * Runs on the UI thread from the task's onPostExecute and looks the views up again on every
     * call. A null result hides the metrics layout instead.
     */
    private void bindMetrics(LeavesMetrics metrics) {

        metricsLayout = (LinearLayout) findViewById(R.id.defaultLeavesmetrics);

        if (metrics != null) {
            metricsShown = true;
            metricsLayout.setVisibility(View.VISIBLE);
            allLayout = (LinearLayout) findViewById(R.id.allLeavesLinearLayout);
            pendingLayout = (LinearLayout) findViewById(R.id.pendingLeavesLinearLayout);
            approvedLayout = (LinearLayout) findViewById(R.id.approvedLeavesLinearLayout);
            rejectedLayout = (LinearLayout) findViewById(R.id.rejectedLeavesLinearLayout);
            allCountView = (TextView) findViewById(R.id.allLeavesCount);
            pendingCountView = (TextView) findViewById(R.id.pendingLeavesCount);
            approvedCountView = (TextView) findViewById(R.id.approvedLeavesCount);
            rejectedCountView = (TextView) findViewById(R.id.rejectedLeavesCount);
            allProgress = (ProgressBar) findViewById(R.id.allLeavesProgressBar);
            pendingProgress = (ProgressBar) findViewById(R.id.pendingLeavesProgressBar);
            approvedProgress = (ProgressBar) findViewById(R.id.approvedLeavesProgressBar);
            rejectedProgress = (ProgressBar) findViewById(R.id.rejectedLeavesProgressBar);

        } else {
            if (metricsShown) {
                metricsShown = false;
                metricsLayout.setVisibility(View.GONE);
            }
            // no metrics to bind
            return;
        }

        // Until a status bar is chosen, the unfiltered "all" row is marked as the current
        // selection.
        if (defaultHighlight) {
            allLayout.setBackgroundColor(ContextCompat.getColor(
                    getApplicationContext(), R.color.grey));
        }

        // Clicking the total bar clears the status filter, reloads the selected tab and moves the
        // highlight back to "all".
        allProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusFilter = EffortProvider.ColumnIds.LeaveStatus.ALL;
                reloadSelectedLeaves();
                updateHighlights(true, false, false, false);
            }
        });

        // Stored in fields so the three status helpers can compute their percentages against the
        // total.
        totalCount = metrics.getTotal();
        approvedCount = metrics.getApproved();
        pendingCount = metrics.getPending();
        rejectedCount = metrics.getRejected();

        allCountView.setText(totalCount + "");

        // Each status row is bound only if its bar exists in the layout.
        if (approvedProgress != null) {
            bindApprovedMetrics();
        }

        if (pendingProgress != null) {
            bindPendingMetrics();
        }

        if (rejectedProgress != null) {
            bindRejectedMetrics();
        }
    }

    private void bindApprovedMetrics() {
        approvedCountView.setText(approvedCount + "");
        approvedProgress.setProgress(percentOf(approvedCount, totalCount));

        approvedProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusFilter = EffortProvider.ColumnIds.LeaveStatus.APPROVED;
                reloadSelectedLeaves();
                updateHighlights(false, true, false, false);
            }
        });
    }

    /**
     * Greys only the chosen row and clears the others with colour 0. The status rows are
     * null-checked because they come from findViewById, and picking any status clears
     * defaultHighlight.
     */
    private void updateHighlights(boolean isAll, boolean isApproved, boolean isPending, boolean isRejected) {
        if (isAll) {
            allLayout.setBackgroundColor(ContextCompat.getColor(
                    getApplicationContext(), R.color.grey));
        } else {
            allLayout.setBackgroundColor(0);
        }

        if (pendingLayout != null) {
            if (isPending) {
                defaultHighlight = false;
                pendingLayout.setBackgroundColor(ContextCompat.getColor(
                        getApplicationContext(), R.color.grey));
            } else {
                pendingLayout.setBackgroundColor(0);
            }
        }

        if (approvedLayout != null) {
            if (isApproved) {
                defaultHighlight = false;
                approvedLayout.setBackgroundColor(ContextCompat.getColor(
                        getApplicationContext(), R.color.grey));
            } else {
                approvedLayout.setBackgroundColor(0);
            }
        }

        if (rejectedLayout != null) {
            if (isRejected) {
                defaultHighlight = false;
                rejectedLayout.setBackgroundColor(ContextCompat.getColor(
                        getApplicationContext(), R.color.grey));
            } else {
                rejectedLayout.setBackgroundColor(0);
            }
        }
    }

    private void bindPendingMetrics() {
        pendingCountView.setText(pendingCount + "");
        pendingProgress.setProgress(percentOf(pendingCount, totalCount));

        pendingProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusFilter = EffortProvider.ColumnIds.LeaveStatus.PENDING;
                reloadSelectedLeaves();
                updateHighlights(false, false, true, false);
            }
        });
    }

    private void bindRejectedMetrics() {
        rejectedCountView.setText(rejectedCount + "");
        rejectedProgress.setProgress(percentOf(rejectedCount, totalCount));

        rejectedProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusFilter = EffortProvider.ColumnIds.LeaveStatus.REJECTED;
                reloadSelectedLeaves();
                updateHighlights(false, false, false, true);
            }
        });
    }

    /**
     * For an employeeId of 42, the own tab gets "(emp_id = 42 OR emp_id IS NULL)" and the other
     * tab gets "emp_id <> 42". Rows with a null emp_id appear only on the own tab, since in SQL a
     * NULL never satisfies "<>". Statuses map to 0 pending, 1 approved and 2 rejected, and ALL
     * adds nothing. The counts pass false, so they cover every status.
     */
    private String buildSelection(boolean doStatusFilter, int loaderId) {
        StringBuilder selection = new StringBuilder();
        String employeeId = preferences.getString("employeeId");

        if (loaderId == myLeavesLoaderId) {
            selection
                    .append("(emp_id = ").append(employeeId)
                    .append(" OR emp_id IS NULL)");

        } else {
            selection
                    .append("emp_id <> ").append(employeeId);
        }

        if (doStatusFilter) {
            switch (statusFilter) {
                case PENDING:
                    selection.append(" AND status = 0");
                    break;

                case APPROVED:
                    selection.append(" AND status = 1");
                    break;

                case REJECTED:
                    selection.append(" AND status = 2");
                    break;

                default:
            }
        }
        return selection.toString();
    }

    /**
     * Cancelling the AsyncTask stops its onPostExecute, so only the newest task binds. The counts
     * use the unfiltered selection of the tab that just loaded.
     */
    private void startMetricsTask(int loaderId) {
        if (metricsTask != null) {
            metricsTask.cancel(true);
        }
        metricsTask = new LeavesMetricsTask(buildSelection(false, loaderId), null);
        metricsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Always restarts loader 0, the other employees' list, whichever tab is selected.
     */
    @Override
    public void refresh() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void reload() {
        reloadSelectedLeaves();
    }

    /**
     * Relies on the tab position equalling the page index in pagerAdapter.
     */
    private LeavesFragment getSelectedFragment() {
        return (LeavesFragment) pagerAdapter.getItem(tabLayout
                .getSelectedTabPosition());
    }

    /**
     * Queries LeavesMetrics off the UI thread and binds the result in onPostExecute on the UI
     * thread. Its only caller passes null selection arguments.
     */
    private class LeavesMetricsTask extends
            AsyncTask<Void, Void, Void> {

        private String selectionArg;
        private String[] selectionArgs;
        private LeavesMetrics metrics;

        public LeavesMetricsTask(String selection, String[] selectionArgs) {
            this.selectionArg = selection;
            this.selectionArgs = selectionArgs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            metrics = LeavesMetrics.query(getApplicationContext(),
                    selectionArg, selectionArgs);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            bindMetrics(metrics);
        }
    }

    /**
     * Resetting the shared statusFilter for the own-leaves loader keeps a status picked on the
     * other tab from filtering the own list. Because the field is shared, returning to the other
     * tab also shows every status. Rows are ordered by start_time, ascending or descending per the
     * stored setting.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (id == myLeavesLoaderId) {
            statusFilter = EffortProvider.ColumnIds.LeaveStatus.ALL;
        }

        final boolean isAscending = preferences.getBoolean("isLeavesAscending", true);
        selection = buildSelection(true, id);
        loader = new CursorLoader(getApplicationContext(),
                EffortProvider.LeaveColumns.CONTENT_URI,
                EffortProvider.LeaveColumns.PROJECTION, selection, null,
                isAscending ? "start_time" : "start_time DESC");

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        for (int i = 0, l = pagerAdapter.getCount(); i < l; i++) {
            LeavesFragment fragment;

            // The loader id chooses the page: the own-leaves loader feeds page 1 and any other id
            // feeds page 0.
            if (loader.getId() == myLeavesLoaderId) {
                fragment = (LeavesFragment) pagerAdapter.getItem(1);
            } else {
                fragment = (LeavesFragment) pagerAdapter.getItem(0);
            }

            if (fragment != null) {
                fragment.swapCursor(data);
            }
        }

        // The dashboard's requested tab is selected once, after data first arrives.
        if (openedFromDashboard) {
            openedFromDashboard = false;
            tabLayout.getTabAt(initialTab).select();
        }

        if (initialTab == 0) {
            metricsContainer.setVisibility(View.VISIBLE);
        } else {
            metricsContainer.setVisibility(View.GONE);
        }

        // The counts are recomputed after every list load for the tab that loaded.
        startMetricsTask(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer can adjust to the new configuration.
        drawerFragment.onConfigurationChanged(newConfig);
    }
}
