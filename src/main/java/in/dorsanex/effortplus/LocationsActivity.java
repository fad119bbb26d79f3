/*
 * The named locations (places the company names for the employee), by name. A tapped location is
 * shown on the map.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import in.dorsanex.siemens.R;

/**
 * The drawer is given this screen as its Reloadable; reload() swaps in a fresh cursor over
 * named_locations.
 */
public class LocationsActivity extends BaseActivity implements Reloadable {

    /**
     * Holds the current cursor; each replaced cursor is closed in reload() and the last one in
     * onDestroy.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);
        // The same title goes to the toolbar and to the drawer's configure call.
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "Locations";
        showToolbar(title);
        ListView listView = findViewById(android.R.id.list);
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No locations");
        listView.setEmptyView(emptyView);
        // Starts with no cursor until reload() runs. The adapter reads the "_id" column that the
        // query selects.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"name", "position"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                // Column indexes follow the query: 1 is name, 3 is latitude and 4 is longitude. A
                // row missing either coordinate does nothing on tap, because the map needs both.
                if (cursor.moveToPosition(position) && !cursor.isNull(3) && !cursor.isNull(4)) {
                    startActivity(new Intent(LocationsActivity.this, MapActivity.class)
                            .putExtra("name", cursor.getString(1))
                            .putExtra("latitude", cursor.getDouble(3))
                            .putExtra("longitude", cursor.getDouble(4)));
                }
            }
        });
        ((DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment)).configure(6, title, null, this);
        // Loads once here; later refreshes come through reload() from whoever holds this
        // Reloadable.
        reload();
    }

    @Override
    public void reload() {
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT _id, name, latitude || ', ' || longitude AS position, latitude, longitude FROM named_locations ORDER BY name", null);
        // swapCursor hands back the previous cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the cursor before closing it, so the list never reads from a closed cursor.
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
