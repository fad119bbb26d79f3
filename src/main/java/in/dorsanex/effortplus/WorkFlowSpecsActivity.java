/*
 * A multi-select list of form templates with a title search. The visible rows come from loader 0,
 * a CursorLoader over the form spec provider. Only specs that are visible, not withdrawn, not
 * system-defined and among the active workflow ids are listed, sorted by title. Checked rows are
 * kept in the static checkedStates map, keyed by string id and updated by onCheckedChanged. The
 * map is seeded once from the intent's "ids" extra and carried across recreation through the saved
 * instance state. The selectCustomers menu action returns the ids that are true in the map, under
 * "checkedMap".
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.WorkFlowSpecsAdapter;
import in.dorsanex.effortplus.provider.EffortProvider.FormSpecContract;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkFlowSpecsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, Reloadable,
            CompoundButton.OnCheckedChangeListener{

    LinearLayoutManager layoutManager;
    Context context;
    SettingsStore appPreferences;
    SearchView searchView;

    private RecyclerView recyclerView;
    private WorkFlowSpecsAdapter customerAdapter;
    private boolean resumedOnce;
    private String searchQuery;
    private MenuItem searchMenuItem;
    private Menu optionsMenu;
    private TextView emptyView;
    private Toolbar toolbar;

    /**
     * Static, so every instance shares it. It is replaced with an empty map on a fresh start and
     * with the saved map on recreation, and unchecked rows stay in it with false.
     */
    public static HashMap<String, Boolean> checkedStates;
    /**
     * Ids to preselect from the intent, applied by the first onLoadFinished and then set to null.
     */
    ArrayList<String> selectedIds = null;


    /**
     * Keeps only keys mapped to true, for example {a=true, b=false} returns [a], in HashMap
     * iteration order, which has no fixed sequence.
     */
    private void returnCheckedCustomers() {
        ArrayList<String> checkedIds = new ArrayList<>();
        for (String id : checkedStates.keySet()) {
            if (checkedStates.get(id)) {
                checkedIds.add(id);
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("checkedMap", checkedIds);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void reload() {
        // restartLoader, not initLoader, so a fresh query runs with the current searchQuery.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor before the loader discards it.
        customerAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Replaces the loading placeholder set in onCreateLoader; the empty view is shown only for
        // a null or zero-row cursor.
        emptyView.setText("No " + appPreferences.getStringOr("label_form_singular", "Form").toLowerCase() + " templates.");
        if (data != null && data.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Preselected ids from the intent are marked checked on the first load only, so a restarted
        // loader (after a search, for example) keeps the user's unchecks.
        if (selectedIds != null) {
            for (int i = 0; i < selectedIds.size(); i++) {
                checkedStates.put(selectedIds.get(i), true);
            }
            selectedIds = null;
        }
        customerAdapter.changeCursor(data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the row id from the button's tag as a String, and the full rebind makes every
        // visible row reflect the updated map.
        String jobId = (String) buttonView.getTag();
        checkedStates.put(jobId, isChecked);
        customerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflowspecs);
        context=this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentObject(null);
        appPreferences=SettingsStore.getInstance(getApplicationContext());

        if (savedInstanceState != null) {
            // A saved map takes priority, and selectedIds stays null here, so the intent's ids are
            // not applied again over the user's changes.
            checkedStates = (HashMap) savedInstanceState.getSerializable("checkedMap");
        } else {
            // If the "ids" extra is absent this is null and nothing is preselected.
            selectedIds = (ArrayList<String>) this.getIntent().getSerializableExtra("ids");
            getIntent().getStringArrayExtra("ids");
            checkedStates = new HashMap<String, Boolean>();
        }

        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText("No " + appPreferences.getStringOr("label_form_singular", "Form").toLowerCase() + " templates.");
        recyclerView = (RecyclerView) findViewById(R.id.customersRecyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // With the default label this reads "Form templates".
        String title = appPreferences.getStringOr("label_form_singular", "Form") + " templates";

        // set the title in the toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        customerAdapter = new WorkFlowSpecsAdapter(context, null);
        recyclerView.setAdapter(customerAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Placeholder shown while the query runs, replaced in onLoadFinished.
        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        WorkFlowEntityMappingDao workFlowEntityMappingDao = WorkFlowEntityMappingDao.getInstance(context);
        // Each column is qualified with the s1 alias used by the selection below, for example
        // "title" becomes "s1.title".
        String[] projection = new String[FormSpecContract.ALL_COLUMNS.length];
        for (int i = 0; i < FormSpecContract.ALL_COLUMNS.length; i++) {
            projection[i] = "s1" + "." + FormSpecContract.ALL_COLUMNS[i];
        }
        String searchFilter = "";

        if (!TextUtils.isEmpty(searchQuery)) {
            // sqlEscapeString quotes the pattern, so a search for pump adds " AND s1.title LIKE
            // '%pump%'", and a quote typed by the user cannot end the literal.
            searchFilter += " AND s1.title LIKE " + DatabaseUtils.sqlEscapeString("%" + searchQuery + "%");
        }
        // visible and withdrawn are compared as the text 'true' and 'false'. A system-defined flag
        // of NULL still passes. The active workflow ids are concatenated straight into the IN
        // list, and UPPER(s1.title) makes the sort case-insensitive.
        return new CursorLoader(context, FormSpecContract.CONTENT_URI, projection,
                "s1.visible = 'true' AND s1.withdrawn = 'false'"
                        + searchFilter + " AND (s1.is_system_defined != 1 OR s1.is_system_defined IS NULL) AND s1._id IN(" + workFlowEntityMappingDao.getActiveWorkFlowIds() + ")",
                null,
                "UPPER(s1.title)");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // Clearing first keeps repeated calls from duplicating the items.
        getMenuInflater().inflate(R.menu.workflowspecs, menu);
        optionsMenu = menu;

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setQueryHint("Search for " + "form template");

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every case falls through to the superclass call, whose return value is what the menu
        // receives.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.selectCustomers:
                returnCheckedCustomers();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query becomes "", so onCreateLoader drops the LIKE clause; each keystroke
        // restarts the loader.
        if (TextUtils.isEmpty(newText)) {
            searchQuery="";
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            searchQuery = newText;
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query was already stored by onQueryTextChange, so submitting just reruns it.
        searchQuery = searchQuery;
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.handleResume(this);
        EffortApplication.activityResumed();
        AppUtils.checkSettings(context);
        AppUtils.checkPermissions(context);
        AppUtils.checkServices(context);
        AppUtils.checkSession(this);
        // The first resume creates loader 0 or reattaches to an existing one, and later resumes
        // restart it to pick up data changed while the screen was away.
        if (resumedOnce) {
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
        resumedOnce = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the map is saved, so checks survive recreation.
        outState.putSerializable("checkedMap", checkedStates);
    }

    public void onViewCustomerClicked(View view) {
        // Clicks with no view or no tag are ignored, and the tag must be a Long record id.
        if (view == null || view.getTag() == null) return;
            Intent intent = new Intent(this, CustomerActivity.class);
            intent.putExtra("_id", (Long) view.getTag());
            startActivity(intent);
    }

}
