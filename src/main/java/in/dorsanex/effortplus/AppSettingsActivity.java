/*
 * Shows the app's stored settings as a searchable key/value list. onCreate first writes the
 * offline database's creation time into the settings store, then starts loader 0, whose
 * CursorLoader reads the settings keys content URI. onLoadFinished hands the resulting cursor to
 * SettingsAdapter. The search view drives reloads: submitting stores searchQuery and restarts the
 * loader with a LIKE filter, while clearing the text, closing or collapsing the search resets
 * searchQuery, the subtitle and the list. searchSubmitted is shared by the submit handler,
 * onLoadFinished and onCreateOptionsMenu to decide whether the search view is shown.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;
import java.util.Date;

public class AppSettingsActivity extends BaseActivity implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Kept so the anonymous collapse listener can pass this activity as the loader callbacks,
     * because inside that listener this refers to the listener itself.
     */
    private AppSettingsActivity activity; // this activity
    private RecyclerView recyclerView; // recycler view
    private SettingsStore settingsStore;
    private SettingsAdapter adapter;
    private MenuItem searchMenuItem;
    private Menu optionsMenu;
    private SearchView searchView;
    private String searchQuery;
    /**
     * True from a submitted search until its load finishes; while it is true, onCreateOptionsMenu
     * hides the search view.
     */
    private boolean searchSubmitted;
    /**
     * The subtitle follows searchQuery: an empty or null query shows the unfiltered label, while a
     * query of sync reads Matching sync.
     */
    private void updateTitle() {
        if (TextUtils.isEmpty(searchQuery)) {
            getSupportActionBar().setSubtitle("All settings");
        } else {
            getSupportActionBar().setSubtitle("Matching " + searchQuery);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // Only loader 0 feeds the adapter; any other id leaves both the list and searchSubmitted
        // untouched.
        if (loader.getId() == 0) {
            adapter.swapCursor(data);
            searchSubmitted = false;
        }
    }

    @Override
    public boolean onClose() {
        searchQuery = "";
        updateTitle();
        // Does not restart the loader itself: collapsing the item runs the collapse listener set
        // in onCreateOptionsMenu, and that listener reloads the list with the cleared query.
        androidx.core.view.MenuItemCompat.collapseActionView(searchMenuItem);
        supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and leaves the screen only when no search view exists
        // or it is iconified.
        if (searchView == null || searchView.isIconified()) {
            super.onBackPressed();
        } else {
            onClose();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        settingsStore = SettingsStore.getInstance(getApplicationContext());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Starts with no cursor; rows appear once loader 0 delivers one.
        adapter =
                new SettingsAdapter(this, null);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        searchSubmitted = false;
        /* Display DB Created Datetime in the Offline DB field */
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "myPreferences", Context.MODE_PRIVATE);

        // Precondition: activeDB must name a file whose name has an underscore followed by digits
        // and an optional .sqlite suffix, so offline_123456.sqlite yields 123456. An empty or
        // differently shaped name makes the index or Long.parseLong throw, and onCreate fails.
        String activeDbPath = prefs.getString("activeDB", "");
        File db = new File(activeDbPath);
        // the second underscore-separated part of the file name holds its creation time in milliseconds
        String createdMillis = db.getName().split("_")[1].replace(".sqlite", "");
        long millis = Long.parseLong(createdMillis);
        Date dt = new Date(millis);
        String dbDateTime = AppUtils.getDateTimeFormat(activity).format(dt);
        // Rewritten on every onCreate under this key, which does not contain secure- and so passes
        // the loader's filter.
        settingsStore.setSetting("OFFLINE DATABASE Created Datetime",
                dbDateTime);
        // Loader 0 is the only loader this activity creates; later restarts reuse id 0 with no
        // arguments and take the query from searchQuery.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Keys containing secure- are always excluded, and the result is sorted by key.
                String selection = "key NOT LIKE '%secure-%'";

                if (!TextUtils.isEmpty(searchQuery)) {
                    // Example: a query of sync gives the selection key NOT LIKE '%secure-%' AND
                    // key LIKE ? with the argument %sync%, a substring match; the placeholder
                    // keeps the query text out of the SQL string.
                    selection += " AND " + "key" + " LIKE ?";
                }
                return new androidx.loader.content.CursorLoader(getApplicationContext(),
                                EffortProvider.SettingsKeys.contentUri,
                                EffortProvider.SettingsKeys.projection,
                                selection,
                                TextUtils.isEmpty(searchQuery) ? null :
                                        new String[] {"%" + searchQuery + "%"},
                                "key");
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_settings, menu);
        optionsMenu = menu;
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for setting");
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;  // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        searchQuery = "";
                        updateTitle();
                        supportInvalidateOptionsMenu();
                        // Reloads the full list once the query has been cleared.
                        getSupportLoaderManager().restartLoader(0, null, activity);
                        return true;  // Return true to collapse action view
                    }
                });
        // Hides the search view while a submitted search is still loading, since onLoadFinished
        // clears searchSubmitted.
        if(searchSubmitted)
        {
            searchView.setVisibility(View.GONE);
        }
        else
        {
            searchView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            // Up navigation behaves like back, so it closes an open search before leaving the
            // screen.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityPaused(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only a cleared box triggers anything: typing does not requery, and non-empty text waits
        // for submit.
        if (TextUtils.isEmpty(newText)) {
            searchQuery = "";
            updateTitle();
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchQuery = query;
        getSupportLoaderManager().restartLoader(0, null, this);
        // searchView is set in onCreateOptionsMenu, so before the menu exists a submit still
        // reloads the list but leaves the keyboard open and searchSubmitted false.
        if(searchView!=null) {
            searchSubmitted = true;
            final InputMethodManager keyboard =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        updateTitle();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        AppUtils.refreshSyncState(getApplicationContext());
        AppUtils.startBackgroundServices(getApplicationContext());
        EffortApplication.onAppResumed();
    }

    public class SettingsAdapter extends app.adapters.CursorRecyclerAdapter<SettingsAdapter.SettingsViewHolder> {

        public SettingsAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindView(SettingsViewHolder holder, Cursor settingCursor) {
            // Reads columns by position, so index 1 must be the key and index 2 the value in
            // SettingsKeys.projection.
            String settingKey = settingCursor.getString(1);
            String settingValue = settingCursor.getString(2);

            // Rows with an empty value, and the sync_percentage and sync_process_message keys,
            // stay in the cursor but are collapsed with GONE, so hidden rows keep their adapter
            // positions.
            if(!TextUtils.isEmpty(settingValue) && !settingKey.equalsIgnoreCase("sync_percentage") && !settingKey.equalsIgnoreCase("sync_process_message")) {
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.keyView.setText(""+settingKey);
                holder.valueView.setText(""+settingValue);
            }else{
                holder.itemLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_app_settings, parent, false);
            return new SettingsViewHolder(view);
        }

        public class SettingsViewHolder extends RecyclerView.ViewHolder {
            private TextView keyView;
            private TextView valueView;
            private LinearLayout itemLayout;

            public SettingsViewHolder(View view) {
                super(view);
                keyView = (TextView) view.findViewById(R.id.keyTextView);
                valueView = (TextView) view.findViewById(R.id.valueTextView);
                itemLayout = (LinearLayout) view.findViewById(R.id.itemView);
            }
        }
    }
}
