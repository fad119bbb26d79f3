/*
 * The custom entities of one spec ("customEntitySpecId"), listed by CustomEntityAdapter with the
 * spec's row layout and narrowed by the search text and by the caller's "filteringCriterias".
 * With the "pick" or "customEntityInCustomEntity" action a tapped entity is returned as
 * "localCustomEntityId"; otherwise it opens in CustomEntityActivity, where Add also makes a new one.
 * checkedMap holds the rows ticked in the adapter's selection mode, keyed by local id.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapters.CustomEntityAdapter;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomEntitySpecStore;
import in.dorsanex.effortplus.model.CustomEntityFilteringCriteria;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.siemens.R;

public class CustomEntitiesActivity extends BaseActivity {

    /**
     * Static, so the ticks outlive a single screen; onCreate clears the map so that ticks from an
     * earlier list do not carry over.
     */
    public static HashMap<String, Boolean> checkedMap = new HashMap<>();

    private static final int MENU_ADD = 1;

    private long customEntitySpecId;
    /**
     * True for the "pick" and "customEntityInCustomEntity" actions: a tap returns the entity and
     * the Add item is not offered.
     */
    private boolean picking;
    /**
     * Null when the caller sends no criteria; buildFormQuery receives it as it is.
     */
    private ArrayList<CustomEntityFilteringCriteria> filteringCriterias;
    /**
     * Null until the user types; loadEntities then adds no search condition.
     */
    private String searchText;
    private CustomEntityAdapter adapter;
    /**
     * The cursor the adapter shows; a tap reads the local id from its column 0 at the tapped
     * position.
     */
    private Cursor cursor;
    private TextView emptyView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives spec id 0.
        customEntitySpecId = getIntent().getLongExtra("customEntitySpecId", 0L);
        filteringCriterias = (ArrayList<CustomEntityFilteringCriteria>) getIntent().getSerializableExtra("filteringCriterias");
        String action = getIntent().getAction();
        picking = "pick".equals(action) || "customEntityInCustomEntity".equals(action);
        // Must run before the adapter is built, so that a new list starts with nothing ticked.
        checkedMap.clear();
        CustomEntitySpecStore specStore = CustomEntitySpecStore.getInstance(getApplicationContext());
        CustomEntitySpec spec = specStore.getSpec(customEntitySpecId);
        setContentView(R.layout.activity_custom_entities);
        // An unknown spec leaves the toolbar without a title.
        showToolbar(spec != null ? spec.getTitle() : null);
        emptyView = findViewById(android.R.id.empty);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a cursor; loadEntities below supplies the first one.
        adapter = new CustomEntityAdapter(this, null, action, specStore.getMobileLayout(customEntitySpecId),
                specStore.hasBlankLineRemoval(customEntitySpecId), false);
        adapter.setEntityClickListener(new CustomEntityAdapter.OnEntityClickListener() {
            @Override
            public void onEntityClick(View view, int position) {
                // moveToPosition is false for a position outside the cursor, and then the tap does
                // nothing.
                if (cursor != null && cursor.moveToPosition(position)) {
                    openEntity(cursor.getLong(0));
                }
            }
        });
        recyclerView.setAdapter(adapter);
        loadEntities();
    }

    private void openEntity(long localCustomEntityId) {
        // A picking caller receives the id as "localCustomEntityId" and this screen closes;
        // otherwise the entity opens on top of the list.
        if (picking) {
            setResult(RESULT_OK, new Intent().putExtra("localCustomEntityId", localCustomEntityId));
            finish();
        } else {
            startActivity(new Intent(this, CustomEntityActivity.class).putExtra("_id", localCustomEntityId));
        }
    }

    /** Rows as the adapter reads them: id, form id, spec id, title and location. */
    private void loadEntities() {
        // Arguments are added in the same order as the ? marks appear in sql: the spec id first,
        // then the search pattern twice.
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ce._id, ce.client_form_id, ce.custom_entity_spec_id, v.title, v.location"
                + " FROM custom_entity ce JOIN custom_entity_fields_view v ON v._id = ce._id"
                + " WHERE ce.custom_entity_spec_id = ?");
        args.add(String.valueOf(customEntitySpecId));
        // The DAO turns the criteria into a query for form ids. When it returns one, only entities
        // whose client_form_id it selects are kept; an empty result leaves the list unfiltered.
        String formFilter = CustomEntityDao.getInstance(getApplicationContext()).buildFormQuery(filteringCriterias, null);
        if (!TextUtils.isEmpty(formFilter)) {
            sql.append(" AND ce.client_form_id IN (").append(formFilter).append(")");
        }
        // The search matches anywhere in the title or the identifiers: "abc" becomes the pattern
        // "%abc%".
        if (!TextUtils.isEmpty(searchText)) {
            sql.append(" AND (v.title LIKE ? OR v.custom_entity_identifiers LIKE ?)");
            args.add("%" + searchText + "%");
            args.add("%" + searchText + "%");
        }
        sql.append(" ORDER BY v.title");
        // Replaces the field, so taps after this read from the new cursor.
        cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        // The "No items" text shows only when the query returned no rows.
        emptyView.setText(cursor.getCount() > 0 ? null : "No items");
        emptyView.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs the query again when the user comes back, so entities added or edited in
        // CustomEntityActivity show up.
        loadEntities();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add("Search").setIcon(R.drawable.abc_ic_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting searches the same way as typing.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change of the text runs the whole query again.
                searchText = newText;
                loadEntities();
                return true;
            }
        });
        searchItem.setActionView(searchView);
        // Add is offered only when browsing, not while picking.
        if (!picking) {
            menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Add").setIcon(R.drawable.add_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            // Passes only the spec id and no local id, so CustomEntityActivity opens a new, empty
            // entity in edit mode.
            startActivity(new Intent(this, CustomEntityActivity.class)
                    .putExtra(CustomEntityActivity.EXTRA_SPEC_ID, customEntitySpecId));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Takes the last cursor away from the adapter before the screen goes.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
