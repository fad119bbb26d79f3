/*
 * Lists the check-ins of one day in a RecyclerView fed by a CursorLoader over the check-ins
 * content provider, today by default or yesterday when the launch intent asks for it. onResume
 * starts loader 1, and onCreateLoader builds the date filter from two flags set in onCreate.
 * onLoadFinished hands the cursor to the adapter and switches between the list and an empty-state
 * text. onCreate also initialises app-wide stores, caches, queues and services before any query
 * runs.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CheckInAdapter;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class CheckInsActivity extends BaseActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>{

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    CheckInsFragment checkInsFragment;
    CheckInAdapter adapter;
    private TextView emptyView;
    /**
     * Both flags are fixed before the loader is first created. A "showYesterdayCheckInsExtra"
     * extra sets the day and turns off dirty rows; without it the list shows today plus dirty
     * rows.
     */
    private boolean showYesterdayCheckIns;
    private boolean includeDirtyCheckIns=true;

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(null);
                break;
        }
    }

    /**
     * Runs for every delivered cursor: a null or empty cursor hides the list and shows the empty
     * text, and any row count above zero does the reverse.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                adapter.changeCursor(data);
        }
        if (data != null && data.getCount() > 0) {

            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {

            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkins);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setTitle("Check Ins");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CheckInLocationDao.getInstance(getApplicationContext());
        SettingsStore.getInstance(getApplicationContext());
        AppUtils.initDataStores(getApplicationContext());
        AppUtils.initCaches(getApplicationContext());
        AppUtils.initQueues(getApplicationContext());
        AppUtils.initServices(getApplicationContext());

        checkInsFragment = (CheckInsFragment) getSupportFragmentManager().findFragmentById(R.id.checkInsFragment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.show(checkInsFragment);
        fragmentTransaction.commit();


        if (getIntent().hasExtra("showYesterdayCheckInsExtra")) {
              showYesterdayCheckIns = getIntent().getBooleanExtra("showYesterdayCheckInsExtra", true);
              includeDirtyCheckIns=false;
        }
        recyclerView = (RecyclerView) findViewById(R.id.checkins_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with no cursor; rows appear once loader 1 delivers its first result.
        adapter = new CheckInAdapter(this, null);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);


        emptyView = (TextView) findViewById(R.id.empty_textView);


    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1: {

                // With neither flag changed this yields "check_in_time IS NOT NULL AND
                // date(check_in_time) = date('now', '0 days') OR dirty = 'true'". SQL binds AND
                // before OR, so dirty rows are included whatever their time. With the yesterday
                // extra the offset becomes '-1' and the OR clause is dropped.
                String selection =
                        "check_in_time IS NOT NULL AND date(check_in_time) = " +
                                "date('now', '" + (showYesterdayCheckIns ? "-1" : "0") + " days') "
                                +(includeDirtyCheckIns ? " OR dirty = 'true'" : "");
                // Rows come back ordered by check_in_time, oldest first.
                return new androidx.loader.content.CursorLoader(getApplicationContext(), EffortProvider.CheckIns.CONTENT_URI,
                        EffortProvider.CheckIns.PROJECTIONS, selection, null, "check_in_time");
            }


            default:
                return null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

        // initLoader reuses loader 1 if it already exists, so returning to this screen keeps the
        // query built on first creation instead of rebuilding it.
        getSupportLoaderManager().initLoader(1, null, this);
        supportInvalidateOptionsMenu();

        AppUtils.updateActivityState(this);
        AppUtils.updateSyncState(getApplicationContext());


        AppUtils.updateAlarmState(getApplicationContext());
        EffortApplication.activityResumed();
    }


}
