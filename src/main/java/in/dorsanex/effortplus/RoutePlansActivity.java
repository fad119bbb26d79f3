/*
 * Shows route plans in three tabs, "All", "Todays" and "Future". Each tab is a RoutePlansFragment
 * fed by a CursorLoader over EffortProvider.Routes, and the loader id selects a date filter. On a
 * fresh start DeleteOldRoutesTask removes cached and expired routes and then loads; a recreation
 * from saved state skips this. Tab selection, resume, reload and sort menu choices restart the
 * selected tab's loader, and onLoadFinished passes the cursor to that tab's fragment. When opened
 * from the dashboard, requestedType replaces the loader id in queries and selects a tab once.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class RoutePlansActivity extends BaseActivity
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener, Reloadable {

    Context context;
    /**
     * Tab 0 uses initLoader the first time and restartLoader after that.
     */
    private boolean initialLoadDone;
    private Button loadMoreButton;
    private MenuItem sortAscendingItem;
    private MenuItem sortDescendingItem;
    private String emptyMessage;
    private ProgressBar progressSpinner;
    /**
     * Read from the intent's "id" only when a "fromDashboard" extra is present; otherwise it stays
     * 0.
     */
    private int requestedType;
    /**
     * Stays true until the first load finishes. While it is true, every loader query uses
     * requestedType instead of its own id.
     */
    private boolean fromDashboard;
    private DrawerFragment drawerFragment;
    private TabLayout tabLayout;
    private AssignedRouteStore dataSyncer;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private SettingsStore prefs;
    /**
     * True on a fresh start and false after recreation from state saved by onSaveInstanceState, so
     * the cleanup runs once per fresh start.
     */
    private boolean shouldCleanUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(5);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_plans);
        context = this;
        EffortApplication.setSelectedItem(null);
        AppUtils.runResumeChecks(getApplicationContext());
        loadMoreButton = findViewById(R.id.loadMoreButton);
        setButtonTextColor(loadMoreButton);
        if (AppUtils.isOfflineMode(getApplicationContext())) {
            loadMoreButton.setEnabled(false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        emptyMessage = getString(R.string.no_route_plans);

        String title = "";
        try {
            title = getIntent().getStringExtra("title");
        } catch (Exception e) {
            // Ignore
        }
        if (TextUtils.isEmpty(title)) {
            title = "Route plans";
        } else {
            // For example, the title "Visits" gives "No Visits". This must happen before
            // setupViewPager, which passes emptyMessage to all three tabs.
            emptyMessage = "No " + title;
        }
        getSupportActionBar().setTitle(title);

        Intent intent = getIntent();
        if (intent.hasExtra("fromDashboard")) {
            fromDashboard = getIntent().getExtras().getBoolean("fromDashboard");
            if (intent.getExtras().containsKey("id")) {
                requestedType = getIntent().getExtras().getInt("id");
            }
        }

        if (savedInstanceState != null) {
            shouldCleanUp = savedInstanceState.getBoolean("doCleanUp", true);
        } else {
            shouldCleanUp = true;
        }
        if (shouldCleanUp) {
            // Its onPostExecute calls reloadCurrentTab, which reads tabLayout. That callback runs
            // on the main thread, so it cannot run before onCreate, which assigns tabLayout, has
            // returned.
            new DeleteOldRoutesTask().execute();
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Replaces the listener installed by setupWithViewPager. Calling super keeps the pager in
        // step with the tab, the loader whose id equals the tab position (0 to 2) is re-queried,
        // and the menu is rebuilt.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getPosition() == 0) {
                    RoutePlansActivity.this.getSupportLoaderManager().restartLoader(0, null, RoutePlansActivity.this);

                } else if (tab.getPosition() == 1) {
                    RoutePlansActivity.this.getSupportLoaderManager().restartLoader(1, null, RoutePlansActivity.this);
                } else if (tab.getPosition() == 2) {
                    RoutePlansActivity.this.getSupportLoaderManager().restartLoader(2, null, RoutePlansActivity.this);
                }
                RoutePlansActivity.this.supportInvalidateOptionsMenu();
            }
        });

        dataSyncer = AssignedRouteStore.getInstance(getApplicationContext());
        prefs = SettingsStore.getInstance(getApplicationContext());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.configure(18, title, null, this);
    }

    /**
     * Only positions 0 to 2 trigger a load. The first call for tab 0 uses initLoader, which reuses
     * an existing loader; later calls use restartLoader to force a new query.
     */
    private void reloadCurrentTab() {
        int tab = tabLayout.getSelectedTabPosition();
        if (tab == 0) {
            if (!initialLoadDone) {
                getSupportLoaderManager().initLoader(0, null, this);
                initialLoadDone = true;
                return;
            }
            getSupportLoaderManager().restartLoader(0, null, this);
        } else if (tab == 1) {
            getSupportLoaderManager().restartLoader(1, null, this);
        } else if (tab == 2) {
            getSupportLoaderManager().restartLoader(2, null, this);
        }
    }

    @Override
    public void reload() {
        // Calls dataSyncer.refreshTreeDirty before re-querying the selected tab, the same pairing
        // used in onResume.
        dataSyncer.refreshTreeDirty();
        reloadCurrentTab();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String todayStart = in.dorsanex.common.DateUtils2.getTodayDate();
        String tomorrowStart = in.dorsanex.common.DateUtils2.getDateAfterDays(1);
        if (fromDashboard) {
            // Only the query changes here; the loader keeps its original id, so onLoadFinished
            // still delivers the cursor to the tab that requested it.
            id = requestedType;
        }
        String selection = "";
        if (id == 1) {
            selection = " AND ((start_date >= '" + todayStart + "' AND start_date < '" + tomorrowStart + "') OR (start_date < '" + todayStart + "' AND end_date > '" + tomorrowStart + "') OR (start_date >= '" + todayStart + "' AND end_date <= '" + tomorrowStart + "'))";
        } else if (id == 2) {
            selection = " AND start_date >= '" + tomorrowStart + "'";
        }
        if (id == 3) {
            selection = " AND completion_time IS NOT NULL";
        }
        // Every query keeps only rows whose deleted column is not 'true', and the tab filter is
        // appended with AND. The loader id is passed as the sortOrder argument.
        return new androidx.loader.content.CursorLoader(getApplicationContext(), EffortProvider.Routes.CONTENT_URI, EffortProvider.Routes.PROJECTION, "(deleted != 'true' OR (cached = 'true' AND deleted != 'true'))" + selection, null, "" + id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.routes_plan, menu);
        sortAscendingItem = menu.findItem(R.id.sortByAscending);
        sortDescendingItem = menu.findItem(R.id.sortByDescending);
        sortAscendingItem.setCheckable(true);
        sortDescendingItem.setCheckable(true);
        // The menu checks follow the stored direction, which defaults to ascending when unset.
        if (prefs.getBoolean("isAscendingOrder", true)) {
            sortAscendingItem.setChecked(true);
            sortDescendingItem.setChecked(false);
        } else {
            sortAscendingItem.setChecked(false);
            sortDescendingItem.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the drawer consumes the item, nothing below runs.
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        // Before handling the item, the checks are synced again from the stored preference.
        if (prefs.getBoolean("isAscendingOrder", true)) {
            sortAscendingItem.setChecked(true);
            sortDescendingItem.setChecked(false);
        } else {
            sortDescendingItem.setChecked(true);
            sortAscendingItem.setChecked(false);
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.sortByAscending) {
            sortAscendingItem.setChecked(true);
            sortDescendingItem.setChecked(false);
            // Saved as the string "true" or "false" and read back with getBoolean; the selected
            // tab is then re-queried.
            prefs.setSetting("isAscendingOrder", "true");
            reloadCurrentTab();
        } else if (id == R.id.sortByDescending) {
            sortAscendingItem.setChecked(false);
            sortDescendingItem.setChecked(true);
            prefs.setSetting("isAscendingOrder", "false");
            reloadCurrentTab();
        }
        // The sort items also fall through to super after they are handled here.
        return super.onOptionsItemSelected(item);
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
        AppUtils.onActivityResume(this);
        AppUtils.refreshOnResume(getApplicationContext());
        AppUtils.runResumeChecks(context);
        AppUtils.runResumeTasks(context);
        EffortApplication.activityResumed();
        // Runs on every resume. On the first one, with tab 0 selected, this reaches initLoader and
        // sets initialLoadDone.
        dataSyncer.refreshTreeDirty();
        reloadCurrentTab();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any recreation from this state skips DeleteOldRoutesTask.
        outState.putBoolean("doCleanUp", false);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        Fragment tabFragment;
        // Loader ids 0 to 2 map to the fragment at the same pager position, which receives the
        // cursor together with its index.
        switch (loader.getId()) {
            case 0:
                tabFragment = pagerAdapter.getItem(0);
                ((RoutePlansFragment) tabFragment).setCursor(cursor, 0);
                break;
            case 1:
                tabFragment = pagerAdapter.getItem(1);
                ((RoutePlansFragment) tabFragment).setCursor(cursor, 1);
                break;
            case 2:
                tabFragment = pagerAdapter.getItem(2);
                ((RoutePlansFragment) tabFragment).setCursor(cursor, 2);
                break;
        }
        // Opened from the dashboard: select the requested tab once
        if (fromDashboard) {
            if (tabLayout != null) {
                // Only 1 and 2 select a different tab; 0 is already selected and 3 has no tab.
                // Selecting a tab fires the listener above, which restarts that tab's loader. The
                // flag is cleared only when tabLayout exists.
                if (requestedType != 0 && requestedType != 3) {
                    tabLayout.getTabAt(requestedType).select();
                }
                fromDashboard = false;
            }
        }

    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        Fragment tabFragment;
        // Passes null so each fragment drops the cursor that belonged to the reset loader.
        switch (loader.getId()) {

            case 0:
                tabFragment = pagerAdapter.getItem(0);
                ((RoutePlansFragment) tabFragment).setCursor(null, 0);
                break;
            case 1:
                tabFragment = pagerAdapter.getItem(1);
                ((RoutePlansFragment) tabFragment).setCursor(null, 1);
                break;
            case 2:
                tabFragment = pagerAdapter.getItem(2);
                ((RoutePlansFragment) tabFragment).setCursor(null, 2);
                break;
        }

    }

    public int getSelectedTabPosition() {
        return tabLayout.getSelectedTabPosition();
    }

    /**
     * Deletes cached and then expired routes in the background and returns the sum of both counts.
     * onPostExecute ignores that sum and reloads the selected tab.
     */
    private class DeleteOldRoutesTask extends AsyncTask<String, Integer, Long> {
        private DeleteOldRoutesTask() {
        }

        @Override
        protected Long doInBackground(String... params) {
            dataSyncer = AssignedRouteStore.getInstance(getApplicationContext());
            return (long) dataSyncer.deleteCachedRoutes() + dataSyncer.deleteExpiredRoutes("Deleting old assignerd routes");
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            reloadCurrentTab();
        }
    }

    /**
     * The order of addFragment sets tab positions 0, 1 and 2, which the loader ids and
     * onLoadFinished depend on.
     */
    private void setupViewPager(ViewPager viewPager){
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(RoutePlansFragment.newInstance(emptyMessage), "All");
        pagerAdapter.addFragment(RoutePlansFragment.newInstance(emptyMessage), "Todays");
        pagerAdapter.addFragment(RoutePlansFragment.newInstance(emptyMessage), "Future");
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * The spinner starts hidden in onCreate and is shown or hidden only through these two methods.
     */
    public void showProgress() {
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressSpinner.setVisibility(View.GONE);
    }


}
