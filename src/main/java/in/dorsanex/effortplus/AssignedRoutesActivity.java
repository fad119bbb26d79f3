/*
 * The route plans by name, to pick one: a tapped plan is returned as RESULT_OK with its id as
 * "RouteId", as the month planner reads it.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import in.dorsanex.siemens.R;

public class AssignedRoutesActivity extends BaseActivity {

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigned_routes);
        showToolbar("Routes");
        // The query runs once, so plans changed while this screen is open are not shown.
        Cursor cursor = DatabaseManager.getInstance(getApplicationContext()).getDatabase().rawQuery(
                "SELECT _id, name FROM route_plans WHERE deleted = 'false' ORDER BY name", null);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        ListView listView = findViewById(android.R.id.list);
        // The empty view shows when no plan has deleted = 'false'.
        listView.setEmptyView(findViewById(android.R.id.empty));
        ((android.widget.TextView) findViewById(android.R.id.empty)).setText("No routes");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the plan's _id, which the cursor adapter takes from the "_id" column. It
                // is sent as a long extra.
                setResult(RESULT_OK, new Intent().putExtra("RouteId", id));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unlike swapCursor, changeCursor closes the cursor it replaces, so this releases the
        // query.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
