/*
 * Shows a searchable list of customer anniversaries, read through the app's content provider and
 * ordered by month and then day. onCreate sets up the toolbar, the drawer and an adapter that
 * starts empty. Every load goes through loader id 0, and onCreateLoader builds its CursorLoader
 * from the current searchQuery. The search callbacks, reload and onResume set or reuse searchQuery
 * and restart that loader. onLoadFinished and onLoaderReset then swap the resulting cursor into
 * the adapter.
 */
package in.dorsanex.effortplus;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AnniversaryAdapter;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class CustomersAnniversaryActivity extends BaseActivity implements Reloadable,androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,SearchView.OnQueryTextListener
{
	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private AnniversaryAdapter adapter;
	private SearchView searchView;
	/**
	 * Current filter text, where empty means unfiltered. Only onCreateLoader reads it, so a change
	 * has no effect until loader 0 is restarted.
	 */
	private String searchQuery;
	private DrawerFragment drawerFragment;
	private MenuItem searchMenuItem;
	@Override
	public void reload()
	{
		// Restarting the loader re-runs the query with the current searchQuery. Invalidating the
		// menu makes onCreateOptionsMenu run again, which re-binds searchView.
		getSupportLoaderManager().restartLoader(0,null,this);
		supportInvalidateOptionsMenu();
	}
	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		// Clears the adapter's hold on the old cursor when the loader resets, so the list stops
		// reading a cursor the loader is about to release.
		adapter.swapCursor(null);

	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data)
	{
		// The loader owns this cursor; the adapter shows it only until the next load or reset
		// replaces it.
		adapter.swapCursor(data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customers_anniversary);
		toolbar=findViewById(R.id.toolbar);
		if(toolbar!=null)
		{
			setSupportActionBar(toolbar);
		}
		searchQuery = "";
		String title = "";
		try
		{
			title = getIntent().getStringExtra("title");
		}
		catch(Exception e){
		}
		// A missing "title" extra gives null, which isEmpty treats like "", so the default title
		// is used.
		if(TextUtils.isEmpty(title))
		{
			title = "Anniversary Date List";
		}
		getSupportActionBar().setTitle(title);
		// The drawer fragment must be present in this layout, and it gets the same title the
		// toolbar shows.
		drawerFragment= (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
		drawerFragment.configure(52,title, null,this);
		recyclerView=findViewById(R.id.anniversaryRecyclerView);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager=new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		// The returned instance is not kept; the list itself is fed by the loader, not by this
		// repository.
		AnniversaryRepository.getInstance(getApplicationContext());
		// The adapter begins with no cursor, so rows appear only after the first onLoadFinished,
		// which the restart in onResume triggers.
		adapter = new AnniversaryAdapter(this, null);
		recyclerView.setAdapter(adapter);

	}
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
	{

		String query = "";
		androidx.loader.content.CursorLoader loader = null;
		// An empty selection asks the provider for every row. Both branches sort by month and then
		// by day within the month.
		if(TextUtils.isEmpty(searchQuery))
		{
			query = "";
			loader = new androidx.loader.content.CursorLoader(getApplicationContext(),
				EffortProvider.AnniversaryMatters.contentUri,
				EffortProvider.AnniversaryColumns.projection,
				query,
				null, "month, day ASC ");

		}else
		{
			// quotes in the search text are doubled so they cannot break the selection
			String escapedQuery = searchQuery.replace("'", "''");
			// Each term must appear somewhere in one of three columns. For example, the search
			// "jo" builds (cust_name LIKE '%jo%') OR (workSpec_name LIKE '%jo%') OR (remarks LIKE
			// '%jo%').
			query = "(cust_name LIKE '%"+escapedQuery+"%') "+"OR"+
					" (workSpec_name LIKE '%"+escapedQuery+"%') "+"OR"+
					" (remarks LIKE '%"+escapedQuery+"%')";
			 loader=new androidx.loader.content.CursorLoader(getApplicationContext(),
					EffortProvider.AnniversaryMatters.contentUri,
					EffortProvider.AnniversaryColumns.projection,
					query,
					null,
					"month, day ASC ");


		}




		return loader;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.anniversary, menu);
		searchMenuItem=menu.findItem(R.id.action_search);
		// The search view lives inside the menu item, so the query callbacks below only start once
		// the menu exists.
		searchView=(SearchView)androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(this);
		return true;
	}


	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}
		@Override
	public boolean onQueryTextChange(String newText)
	{
		// Both branches restart loader 0. Clearing the box sets searchQuery back to "", which
		// brings back the full list.
		if(TextUtils.isEmpty(newText))
		{
			this.searchQuery = "";
			getSupportLoaderManager().restartLoader(0,null,this);
		}
		else
		{
			this.searchQuery = newText;
			getSupportLoaderManager().restartLoader(0,null,this);
		}
		return true;
	}
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		this.searchQuery = query;
		// The query is stored either way. Without a searchView the restart waits for the next text
		// change or onResume.
		if(searchView!=null)
		{
			getSupportLoaderManager().restartLoader(0,null,this);
		}
		return true;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		// The activity closes and starts again with its original intent instead of carrying on, so
		// onCreate runs afresh and rereads the title extra.
		finish();
		startActivity(getIntent());
	}
	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.checkOnResume(this);
		EffortApplication.activityResumed();
		AppUtils.refreshOnResume(this);
		AppUtils.updateOnResume(this);
		AppUtils.validateOnResume(this);
		// Reloads on every resume so the list shows provider changes made while the screen was
		// away, filtered by the current searchQuery.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

}
